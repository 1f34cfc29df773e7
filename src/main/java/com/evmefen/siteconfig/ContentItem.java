package com.evmefen.siteconfig;

/**
 * Content item read from the site configuration.
 */
public class ContentItem {

	String type;
	/** item xpath (unique identification). */
	String xp;
	/** xml reading order. */
	int xmlOrder;
	
	/**
	 * Constructor.
	 */
	public ContentItem(String type, String xp, String xmlOrder) {
		this.type = type;
		this. xp = xp;
		if (xmlOrder != null) {
			try {				
				// A missing or non-numeric value leaves xmlOrder at 0.
				this.xmlOrder = Integer.parseInt(xmlOrder);
			}
			catch (NumberFormatException ex) {}
		}
	}

}
