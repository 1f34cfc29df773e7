package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DescendantSelector extends NTSelector {

	public DescendantSelector(Selector left, Selector right) {
		super(left, right);
	}

	public int getType() {
		return 7;
	}

    /**
     * Match the left part on el and the right part on one of its ancestor elements
     * @param el
     * @return an Element if el matches all and null if not
     */

	public Element match(Element el) {
		// Left is the subject and right the ancestor. The walk stops at the first non-element
		// parent, such as the document node.
		Element retel = null;
		if (el != null && left.match(el)!=null) {
			for (Node n = el.getParentNode(); n != null && n.getNodeType()==Node.ELEMENT_NODE; n = n.getParentNode())
				if (right.match((Element)n)!= null) {
					retel = el;
					break;
				}
		}
		return retel;
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if (right != null && left != null) {
			// The ancestor part comes first, as in "div p".
			right.serialiseImpl(sb);
			sb.append(' ');
			left.serialiseImpl(sb);
		}
		return sb;
	}
}
