package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// FirstChildSelector: matches the left part on an element that has no preceding element sibling

public class FirstChildSelector extends NTSelector {

	public FirstChildSelector(Selector left) {
		super(left, null);
	}

	public int getType() {
		return 8;
	}

    /**
     * Match the left part on el and check that el is the first element child
     * @param el
     * @return an Element if el matches all and null if not
     */

	public Element match(Element el) {
		Element retel = null;
		if (el != null && left.match(el)!=null) {
			Node n;
			// Text, comment and other non-element siblings are skipped; only a preceding element
			// sibling disqualifies el.
			for (n = el.getPreviousSibling(); n != null && n.getNodeType()!=Node.ELEMENT_NODE; n = n.getPreviousSibling())
				;
			if (n == null) retel = el;
		}
		return retel;
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		// A null left part writes only ":first-child".
		if (left != null) left.serialiseImpl(sb);
		sb.append(":first-child");
		return sb;
	}
}
