/*
 * A book in a print container tree, with its id and name read from its property's attributes on
 * construction.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.PropertyImpl;

public class PrxBookImpl extends PrxContainerImpl implements PrxBook {

	protected String id;
	protected String name;

	PrxBookImpl(PropertyImpl prop, PrxContainerImpl parent) {
		super(prop, parent);
		this.id = prop.getAttribute("id");
		this.name = prop.getAttribute("name");
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
