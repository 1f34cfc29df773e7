/*
 * A book node in the page tree, named by its name attribute or by the caller. The copy constructor
 * reuses the source's node and merges the source's children into the new book.
 */
package com.evmefen.print.pxp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PxpBook extends PxpContainer {

	String name;
	String id;

	PxpBook(Node bookNode, String name) {
		super(bookNode);
		this.name = name;
		id = ((Element)bookNode).getAttribute("id");			
	}
	
	PxpBook(Node bookNode) {
		super(bookNode);
		Element el;
		name = (el = (Element)bookNode).getAttribute("name");
		id = el.getAttribute("id");			
	}
	
	PxpBook(PxpBook book) {
		super(book.node);
		this.name = book.name;
		this.id = book.id;
		mergeChildren(book);
	}

	@Override
	public PxpBook getBook() {
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public String getId() {
		return id;
	}
	
	

}
