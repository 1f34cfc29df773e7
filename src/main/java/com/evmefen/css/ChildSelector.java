/*
 * Matches an element when left matches it and right matches its parent element; serialisation
 * writes right>left, so right is the parent side.
 */
package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChildSelector extends NTSelector {

	public ChildSelector(Selector left, Selector right) {
		super(left, right);
	}

	public int getType() {
		return 5;
	}

	public Element match(Element el) {
		Element retel = null;
		if (el != null) {
			if (left.match(el) != null) {
				Node n = el.getParentNode();
				// A parent that is not an element, such as the document, yields no match.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					if (right.match((Element) n) != null)
						retel = el;
				}
			}
		}
		return retel;
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if (right != null && left != null) {
			right.serialiseImpl(sb);
			sb.append('>');
			left.serialiseImpl(sb);
		}
		return sb;
	}
}
