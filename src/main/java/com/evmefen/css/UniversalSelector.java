/*
 * The '*' selector, matching any element; two are equal when their pseudo-element codes agree in
 * order.
 */
package com.evmefen.css;

import org.w3c.dom.Element;

/**
 * selects every element
 */
public class UniversalSelector extends Selector {

	public int getType() {
		return 1;
	}

	public Element match(Element el) {
		return el;
	}

	public boolean equals(Object obj) {
		return obj instanceof UniversalSelector && samePseudoElements((UniversalSelector)obj);
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		return sb.append('*');
	}
}
