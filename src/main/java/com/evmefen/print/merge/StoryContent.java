/*
 * Carries one story content node through the merge: its item id, format and xpath come from
 * setters, while the merge fills in the target document, element, container and item. Sorting is
 * by order, then by pageOrder.
 */
package com.evmefen.print.merge;

import java.awt.geom.Point2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StoryContent implements Comparable<StoryContent> {

	
	Object						contentNode;
	MergeableStoryItem          mergeableStoryItem;
	String						pglItemId;
	String						formatName;
	String 						xp;
	int							order;
	int							pageOrder;
	boolean						merged;                     // indica che e' stato messo in pagina
	boolean						isAsset;
	
	String						pglLoid;
	
	Point2D 					shapeCenter;

	Document					doc;	
	Element						element;
	String						elementId;
	Container					container;
	Item						item;
	
	public StoryContent(Object contentNode, MergeableStoryItem mergeableStoryItem, String pglLoid) {
		
		this.contentNode = contentNode;
		this.mergeableStoryItem = mergeableStoryItem;
		this.pglLoid = pglLoid;
	
	}
	
	
	@Override
	public int compareTo(StoryContent other) {
		
		int n;
		
		// Ties on order fall back to pageOrder; orders 2 and 2 with pageOrders 1 and 4 give -3, so
		// the first sorts earlier.
		if ( (n = order - other.order) == 0)
			n = pageOrder - other.pageOrder;
		
		return n;
	}
	
	public MergeableStoryItem getItem() {
		return mergeableStoryItem;
	}
	
	
	public Object getContentNode() {
		return contentNode;
	}


	public void setShapeCenter(Point2D p) {
		shapeCenter = p;
	}

	public void setElement(Element el) {
		this.element = el;
		if (el != null) {
			// An empty id attribute is kept as null; a null element leaves the previous elementId
			// unchanged.
			this.elementId = el.getAttribute("id");
			if (this.elementId != null && this.elementId.length() == 0)
				this.elementId = null;
		}
	}
	
	public void setXPath(String xp) {
		this.xp = xp;
	}
	
	public void setContentItemId(String cid) {
		this.pglItemId = cid;
	}
	
	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}
}
