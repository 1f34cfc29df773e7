/*
 * Read-only view of a zone: name, template name, links in full or capped by a count, linked
 * objects, and zone elements by index.
 */
package com.evmefen.wa.render;

public interface WebZone
	{
	public abstract String getName();
	public abstract String getTemplateName();
	public abstract int getLinksCount();
	public abstract WebLink[] getLinksArray();
	public abstract WebLink[] getLinks();
	public abstract WebLink[] getLinks( int maxItems );
	public abstract WebObject[] getLinked();
	public abstract WebZoneElement[] getZoneElements();
	public abstract WebZoneElement getZoneElement( int index );
	}
