package com.evmefen.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * a selector group and its declarations
 */
public class Ruleset extends Statement implements Cloneable {
	Selector selector;
	Declaration[] declarations;

	public Selector getSelector() {
		return selector;
	}

	/**
	 * @return true if one of the selectors of the group selects el
	 */
	public boolean match(Element el) {
		for (Selector s = selector; s != null; s = s.next)
			if (s.match(el) != null) return true;
		return false;
	}

	/**
	 * @return true if the other ruleset has the same selector group
	 */
	public boolean matchSelector(Ruleset other) {
		Selector a = selector, b = other.selector;
		for (; a != null && b != null; a = a.next, b = b.next)
			if (!a.equals(b)) return false;
		return a == null && b == null;
	}

	public Object clone() throws CloneNotSupportedException {
		Ruleset rs = (Ruleset)super.clone();
		if (rs.selector != null) {
			rs.selector = (Selector)rs.selector.clone();
		}
		return rs;
	}

	/**
	 * sets id in the id selectors of the group
	 */
	public void replaceId(String id) {
		for (Selector s = selector; s != null; s = s.next) {
			for (Selector t = s; t != null; t = t instanceof NTSelector ? ((NTSelector)t).left : null) {
				if (t instanceof IdSelector) {
					((IdSelector)t).setId(id);
				} else if (t instanceof AttributeSelector && t.isId()) {
					((AttributeSelector)t).value = id;
				}
			}
		}
	}

	public StringBuffer serialiseDeclarations(StringBuffer sb, boolean prettyPrint) {
		sb.append('{');
		if (prettyPrint) sb.append('\n');
		if (declarations != null)
			for (Declaration d : declarations)
				d.serialise(sb, prettyPrint);
		sb.append('}');
		return sb;
	}

	public StringBuffer serialise(StringBuffer sb, boolean prettyPrint) {
		if (selector != null) {
			selector.serialise(sb);
			sb.append(' ');
		}
		return serialiseDeclarations(sb, prettyPrint);
	}

	/**
	 * appends the declarations to the style attribute of el
	 */
	public void addTo(Element el) {
		StringBuffer sb = new StringBuffer(el.getAttribute("style"));
		if (declarations != null)
			for (Declaration d : declarations)
				d.serialise(sb, false);
		el.setAttribute("style", sb.toString());
	}

	/**
	 * adds the declarations to el and to each of its descendant elements that the ruleset selects
	 */
	public void applyTo(Element el) {
		if (match(el)) addTo(el);
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) applyTo((Element)n);
	}
}
