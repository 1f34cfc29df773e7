package com.evmefen.datasource.client;

import org.w3c.dom.Document;

/**
 * A resource returned by the data source server, as a document; empty when there is none.
 */
public class Resource {
	protected Document doc;

	public Resource() {
	}

	public Resource(Document doc) {
		this.doc = doc;
	}
}
