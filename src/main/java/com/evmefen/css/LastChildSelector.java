/*
 * Selector for the last-child pseudo-class: an element matches when its left selector matches it
 * and no element sibling follows it, with text and other non-element siblings ignored; it
 * serialises as the left part followed by :last-child.
 */
package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LastChildSelector extends NTSelector {
	public LastChildSelector(Selector left) {
		super(left, null);
	}
	
	// === implemented methods === //
	@Override
	public int getType() {
		return 9;
	}

	@Override
	public Element match(Element el) {
		Element retel = null;
		if( el!=null && left.match(el)!=null ) {
			Node n;
			for(n=el.getNextSibling(); n!=null; n = n.getNextSibling() ) {
				if( n.getNodeType()==Node.ELEMENT_NODE ) {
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
		sb.append(":last-child");
		return sb;
	}
}
