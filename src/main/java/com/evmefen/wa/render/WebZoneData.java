/*
 * Per-zone settings copied from a Dwp.PartPage, plus the zone's elements and last reshuffle time,
 * which WebPageData reads and writes through the protected fields.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.Dwp;

public class WebZoneData implements Cloneable
	{
	protected String name;
	protected long reshuffleInterval;
	protected int overflowCount;
	protected int fixedPositions;
	protected WebZoneElementData[] elements;
	/**
	 * 0 means not yet stamped; WebPageData then treats the zone as starting now, or as due at
	 * once.
	 */
	protected long reshuffleTime;
	protected int order;
	
	
	public WebZoneData( Dwp.PartPage pp ) {
		name = pp.getName();
		reshuffleInterval = pp.getReshuffleInterval();
		overflowCount = pp.getOverflowCount();
		fixedPositions = pp.getFixedPositions();
		order = pp.getOrder();
		}
	
	/**
	 * Shallow: the clone shares the elements array, so WebPageData.reshuffle clones that array
	 * separately.
	 */
	public Object clone()
		{
		try {
			return super.clone();
			}
		catch ( CloneNotSupportedException ex )
			{
			return null;
			}
		}
	
	public String getName() {
		return name;
		}
	
	public WebZoneElementData[] getZoneElements() {
		return elements;
		}
	
	public void setZoneElements( WebZoneElementData[] elements ) {
		this.elements = elements;
		}
	
	public long getReshuffleInterval() {
		return reshuffleInterval;
		}
	
	public int getOverflowCount() {
		return overflowCount;
		}
	
	public int getFixedPositions() {
		return fixedPositions;
		}
	
	public int getOrder() {
		return order;
		}
	
	public void setOrder( int order ) {
		this.order = order;
		}
	}
