/*
 * Holds a spread's property and its pages; only the property is set on construction, so the pages
 * array stays null until code in this package assigns it.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglSpreadImpl
implements PglSpread {

	PropertyImpl prop;
	PglPageImpl[] pages;
	
	PglSpreadImpl(PropertyImpl prop) {
		this.prop = prop;
	}
	
	public Property getProperty() {
		return prop;
	}
	
	public PglPage[] getPages() {
		return pages;
	}
}
