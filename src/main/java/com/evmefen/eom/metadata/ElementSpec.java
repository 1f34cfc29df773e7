/*
 * Holds an element name paired with an integer frequency, both public and mutable.
 */
package com.evmefen.eom.metadata;

public class ElementSpec {

	public String elementName;
	public int frequency;

	public ElementSpec(String elementName, int frequency) {
		this.elementName = elementName;
		this.frequency = frequency;
	}

}
