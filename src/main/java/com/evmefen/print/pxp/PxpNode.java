/*
 * Holds one DOM node; the book and page accessors return null at this level.
 */
package com.evmefen.print.pxp;

import org.w3c.dom.Node;

public class PxpNode {

	Node node;

	PxpNode(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	public PxpBook getBook() {
		return null;
	}

	public PxpPage getPage() {
		return null;
	}

}
