package com.evmefen.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class IdSelector extends NTSelector {

	String value;

	public IdSelector(String value) {
		super(null, null);
		this.value = value;
	}

	public int getType() {
		return 4;
	}

	/**
	 * Match either left part, if any, and/or id selector
	 *
	 * @param el
	 * @return an Element if el matches all and null if not
	 *
	 */
	public Element match(Element el) {
		// The id is checked on the element that the left part returns, not on the element passed
		// in.
		if (left != null)
			el = left.match(el);
		if (el != null) {
			Attr attr = ((Element)el).getAttributeNode("id");
			// The comparison is case-sensitive, and an element without an id attribute never
			// matches.
			if (attr != null && value.equals(attr.getValue()))
				return el;
		}
		return null;
	}

	public boolean isId() { return true; }

	public boolean equals(Object obj) {
		IdSelector b;
		return super.equals(obj) &&
		((b=(IdSelector)obj).value == null && value == null ||
		(value!=null && value.equals(b.value)));
	}

	public void setId(String v) {
		value = v;
	}

	public String getValue() {
		return value;
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if (left != null) left.serialiseImpl(sb);
		sb.append('#');
		sb.append(value);
		return sb;
	}

}
