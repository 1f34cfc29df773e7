package com.evmefen.css;

import com.evmefen.siteconfig.Property;

/**
 * a line style of the page accessories and its web border style
 */
public class Rule {
	Property prop;

	public Rule(Property prop) {
		this.prop = prop;
	}

	public String getWebStyle() {
		return prop.getAttribute("webStyle");
	}
}
