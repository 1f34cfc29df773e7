/*
 * Lookup interface for page resources by name: colours, rules, format properties and content item
 * types, plus the root property and the property for the standard csl styles.
 */
package com.evmefen.css;

import com.evmefen.siteconfig.Property;

public interface PageAccessories {
	public Color getColor(String name);
	public Rule getRule(String name);
	public Property getFormat(String name);
	public String getContentItemType(String name);
	public Property getRootProperty();
	public Property getStandardStylesCsl();
}
