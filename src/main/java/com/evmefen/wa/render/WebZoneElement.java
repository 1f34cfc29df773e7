/*
 * Read-only view of one zone element: sequence, manual-fill flag, item cap, template, style sheet,
 * and its links and linked objects.
 */
package com.evmefen.wa.render;

public interface WebZoneElement
	{
	public abstract int getSequence();
	public abstract boolean getFillManual();
	public abstract int getMaxItems();
	public abstract String getTemplateName();
	public abstract String getStyleSheet();
	public abstract int getLinksCount();
	public abstract WebLink[] getLinks();
	public abstract WebObject[] getLinked();
	}
