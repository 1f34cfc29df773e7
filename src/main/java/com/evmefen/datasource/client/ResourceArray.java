package com.evmefen.datasource.client;

import org.w3c.dom.Document;

/**
 * The n resources returned by the data source server in one document; empty when there are none.
 */
public class ResourceArray {
	protected Document doc;
	protected int size;

	public ResourceArray() {
	}

	public ResourceArray(Document doc, int n) {
		this.doc = doc;
		this.size = n;
	}
}
