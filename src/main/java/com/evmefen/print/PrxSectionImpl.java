/*
 * A print container section whose name is read from the backing property's name attribute at
 * construction.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.PropertyImpl;

public class PrxSectionImpl extends PrxContainerImpl implements PrxSection {

	protected String name;

	PrxSectionImpl(PropertyImpl prop, PrxContainerImpl parent) {
		super(prop, parent);
		this.name = prop.getAttribute("name");
	}
	
	@Override
	public String getName() {
		return name;
	}
	

}
