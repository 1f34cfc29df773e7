package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirstOfTypeSelector extends NTSelector {

	public FirstOfTypeSelector(Selector left) {
		super(left, null);
	}

	public int getType() {
		return 10;
	}

    /**
     * Match the left part on el and check that no preceding sibling element has the same name
     * @param el
     * @return an Element if el matches all and null if not
     */

	public Element match(Element el) {
		Element retel = null;
		if (el != null && left.match(el)!=null) {
			String name = el.getNodeName();
			Node n;
			// Only element siblings with the same node name count, so a preceding sibling of
			// another name still leaves el first of its type.
			for (n = el.getPreviousSibling(); n != null &&
					(n.getNodeType()!=Node.ELEMENT_NODE || !n.getNodeName().equals(name)); n = n.getPreviousSibling())
				;
			if (n == null) retel = el;
		}
		return retel;
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if (left != null) left.serialiseImpl(sb);
		sb.append(":first-of-type");
		return sb;
	}
}
