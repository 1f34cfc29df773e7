/*
 * A merge item ties one XML element to its xpath, document order and optional story content. It is
 * built either from an existing element, reading its mergeId and id attributes, or from a
 * StoryContent, in which case the item's mergeId and format are written back onto the element.
 */
package com.evmefen.print.merge;

import org.w3c.dom.Element;

class Item implements Comparable<Item> {
	
	StoryContent storyContent;
	Container container;
	String xp;
	int xmlOrder;
	Element element;
	String elementId;
	String name;
	String mergeId;
	
	boolean merged;		// indica che e' stato messo in pagina
	
	public Item(String xp, int xmlOrder, Element element) {
		this.xp = xp;
		this.xmlOrder = xmlOrder;
		this.element = element;
		this.name = element.getTagName();
		this.mergeId = element.getAttribute("mergeId");
		// Empty attribute values are stored as null, so later code only has to test for null.
		if (this.mergeId != null && this.mergeId.length() == 0)
			this.mergeId = null;
		this.elementId = element.getAttribute("id");
		if (this.elementId != null && this.elementId.length() == 0)
			this.elementId = null;

	}
	
	public Item(StoryContent sc, MergeTextContext context) {
		this.storyContent = sc;
		this.xp = sc.xp;
		this.xmlOrder = sc.order;
		this.element = sc.element;
		this.elementId = sc.elementId;
		this.name = element != null ? element.getTagName() : null;
		this.mergeId = sc.pglItemId;
		if (this.mergeId != null && this.mergeId.length() == 0)
			this.mergeId = null;
		
		if (element != null) {
			setAttributes(context);
		}
	}
	
	private void setAttributes(MergeTextContext context) {
		
		// -- aggiunge attributo mergeId
		if (mergeId != null)
			element.setAttribute("mergeId", mergeId);
		
		// -- aggiunge attributo format
		if (context.getAddFormat()) {
			// Reads storyContent, so this only runs after storyContent has been assigned, as both
			// callers do.
			if (storyContent.formatName != null)
				element.setAttribute("format", storyContent.formatName);
		}
	
	}
	
	public void setStoryContent(StoryContent sc, MergeTextContext context) {
		this.storyContent = sc;
	
		this.mergeId = sc.pglItemId;

		if (element != null) {
			setAttributes(context);
		}

	}

	@Override
	public int compareTo(Item other) {
		// Sorts ascending by document order; orders 3 and 7 give -4.
		return xmlOrder - other.xmlOrder;
	}
	
}
