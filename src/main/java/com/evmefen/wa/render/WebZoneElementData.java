/*
 * Plain holder for one zone element: settings fixed at construction and a links array set later,
 * which WebPageData.reshuffle copies and replaces.
 */
package com.evmefen.wa.render;

/**
 * Contains a Zone Element (or Item).
 * 
 * @see WebZone
 */
public class WebZoneElementData implements Cloneable
	{
	protected int sequence;
	protected int maxItems;
	protected String templateName;
	protected String styleSheet;
	protected boolean fillManual;
	protected WebLinkData[] links;
	
	public WebZoneElementData( int sequence, int maxItems, String templateName, String styleSheet, boolean fillManual )
		{
		this.sequence = sequence;
		this.maxItems = maxItems;
		this.templateName = templateName;
		this.styleSheet = styleSheet;
		this.fillManual = fillManual;
		}
	
	/**
	 * Shallow: the clone shares the links array and the WebLinkData objects in it, so changing
	 * entries in place affects both; setLinks with a fresh array keeps them apart.
	 */
	public Object clone()
		{
		try {
			return super.clone();
			}
		catch ( CloneNotSupportedException ex ) {
			return null;
			}
		}
	
	public int getSequence() {
		return sequence;
		}
	
	public boolean getFillManual() {
		return fillManual;
		}
	
	public int getMaxItems() {
		return maxItems;
		}
	
	public String getTemplateName() {
		return templateName;
		}
	
	public String getStyleSheet() {
		return styleSheet;
		}
	
	public WebLinkData[] getLinks() {
		return links;
		}
	
	public void setLinks( WebLinkData[] links ) {
		this.links = links;
		}
	}
