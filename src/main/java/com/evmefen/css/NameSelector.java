/*
 * Selects an element whose node name equals name exactly, case included, returning that element or
 * null; equality compares pseudo-elements and name, with two null names counting as equal, and
 * serialisation writes only the name.
 */
package com.evmefen.css;

import org.w3c.dom.Element;

/**
 * selects elements by their node name
 */
public class NameSelector extends Selector {
	public String name;
	
	public NameSelector(String name) {
		this.name = name;
	}
	
	// === implemented methods === //
	public int getType() {
		return 2;
	}
	
	public Element match(Element el) {
		if( el==null || !el.getNodeName().equals(name) ) {
			el = null;
		}
		return el;
	}
	
	public boolean equals(Object obj) {
		NameSelector other;
		return obj instanceof NameSelector && samePseudoElements((NameSelector)(other=(NameSelector)obj)) &&
			   ((name==null && other.name==null) || (name!=null && name.equals(other.name)));
	}
	
	protected StringBuffer serialiseImpl(StringBuffer sb) {
		return sb.append(name);
	}
}
