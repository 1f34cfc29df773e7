/*
 * Selector for the last-of-type pseudo-class: an element matches when its left selector matches it
 * and no later sibling element has the same node name, so a trailing sibling with another name
 * does not stop the match; it serialises as the left part plus :last-of-type.
 */
package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LastOfTypeSelector extends NTSelector {
	public LastOfTypeSelector(Selector left) {
		super(left, null);
	}
	
	// === implemented methods === //
	public int getType() {
		return 11;
	}

	@Override
	public Element match(Element el) {
		Element retel = null;
		if( el!=null && left.match(el)!=null ) {
			String name = el.getNodeName();
			Node n;
			for(n=el.getNextSibling(); n!=null; n = n.getNextSibling() ) {
				if( n.getNodeType()==Node.ELEMENT_NODE && n.getNodeName().equals(name) ) {
					break;
				}
			}
			if( n==null ) {
				retel = el;
			}
		}
		return retel;
	}

	@Override
	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if( left!=null ) {
			left.serialiseImpl(sb);
		}
		sb.append(":last-of-type");
		return sb;
	}
}
