/*
 * Groups the merge items found under one XML element and decides whether a story asset can be
 * placed there, by matching the element's slash-separated tag path against the start of the
 * asset's xpath.
 */
package com.evmefen.print.merge;

import com.evmefen.wa.util.EmDtdExt;
import com.evmefen.wa.util.HyperlinkType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Container {
	
	String nodepath;
	String name;
	Element element;
	List<Item> itemList;
	
	public Container(Element element) {
		
		this.element = element;
		
		name = element.getTagName();
		StringBuilder sb = new StringBuilder();
		Node p = element;
		sb.append(name);
		sb.insert(0, '/');
		// Climbs only through element ancestors and stops at the document node, so for p inside
		// body inside doc the path is /doc/body/p.
		while ( (p=p.getParentNode()) != null && p.getNodeType() == Node.ELEMENT_NODE) {
			sb.insert(0, p.getNodeName());
			sb.insert(0, '/');
		}
		nodepath = sb.toString();
	
	}
	
	public void addItem(Item item) {
		
		if (itemList == null)
			itemList = new ArrayList<Item>();
		
		itemList.add(item);
	
	}
	
	public Item getItem(Element el) {
		if (itemList != null)
			for (Item item : itemList)
				if (item.element == el)
					return item;
		return null;
	}
	
	public void setMerged() {
		if (itemList != null)
			for (Item item : itemList)
				if (item.storyContent != null)
					item.storyContent.merged = true;
	}
	
	public void addAssetElement(StoryContent sc, Set<Element> usedElements) {
		// inserisce l'elemento dell'asset in testa al container
		
		if (itemList != null && itemList.size() > 0) {
			// Needs at least one item, because the owner document comes from the first item's
			// element; the new asset element becomes the container's first child.
			Item item = itemList.get(0);
			sc.doc = item.element.getOwnerDocument();
			sc.element = MergeText.createElement(sc.xp, sc.doc);
			sc.container = this;
			this.element.insertBefore(sc.element, this.element.getFirstChild());
		}
	}
	
	
	public boolean acceptAsset(StoryContent sc, Set<Element> usedElements, EmDtdExt dtx) {
		
		
		// An empty container never accepts; otherwise the asset is refused if an item with the
		// same xpath already has its element in usedElements, or if any other item's tag is an
		// asset hyperlink type.
		if (sc.xp.startsWith(nodepath)) {
			
			// Aggiunge l'asset solo se (1) non ci sono altri elementi di tipo asset (2) l'elemento con lo stesso xpath non e' gia' stato usato
			
			if (itemList != null && itemList.size() > 0) {
				
				for (Item item : itemList) {
					
					if (item.xp.equals(sc.xp)) {
						
						if (usedElements.contains(item.element))
							return false;
						
					}
					else {
						
						HyperlinkType ht;
						if ( (ht = dtx.getHyperlinkType(null, item.name)) != null && ht.isAssetType())
							return false;
							
					}
						
						
				}
				
				return true;
			}
			
			
		}
		
		return false;
	}
	
}
