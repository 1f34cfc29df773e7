package com.evmefen.css;

import org.w3c.dom.Element;

/**
 * abstract base for selectors; next links the selectors of a group (a, b)
 */
public abstract class Selector implements Cloneable {
	public Selector next;
	public PseudoTargetDict[] pseudoElements;

	public abstract int getType();

	/**
	 * @return el if it is selected, null if not
	 */
	public abstract Element match(Element el);

	protected abstract StringBuffer serialiseImpl(StringBuffer sb);

	public boolean isId() {
		return false;
	}

	public boolean samePseudoElements(Selector other) {
		int n = pseudoElements == null ? 0 : pseudoElements.length;
		int m = other.pseudoElements == null ? 0 : other.pseudoElements.length;
		if (n != m) return false;
		for (int i = 0; i < n; i++)
			if (pseudoElements[i].code != other.pseudoElements[i].code) return false;
		return true;
	}

	public StringBuffer serialisePseudoElements(StringBuffer sb) {
		if (pseudoElements != null)
			for (PseudoTargetDict p : pseudoElements)
				sb.append(':').append(p.name);
		return sb;
	}

	/**
	 * serialises this selector and the others of its group
	 */
	public StringBuffer serialise(StringBuffer sb) {
		for (Selector s = this; s != null; s = s.next) {
			s.serialiseImpl(sb);
			s.serialisePseudoElements(sb);
			if (s.next != null) sb.append(", ");
		}
		return sb;
	}

	public Object clone() throws CloneNotSupportedException {
		Selector s = (Selector)super.clone();
		if (s.next != null) {
			s.next = (Selector)s.next.clone();
		}
		return s;
	}

	/**
	 * builds the selector for a combinator (2 child, 4 descendant: left is the subject, right
	 * its ancestor) or a pseudo-class (6 first-child, 7 last-child, 8 first-of-type,
	 * 9 last-of-type: on left); the adjacent combinator (3) has no selector and keeps left
	 */
	public static Selector createSelector(int oper, Selector left, Selector right) {
		switch (oper) {
		case 2: return new ChildSelector(left, right);
		case 4: return new DescendantSelector(left, right);
		case 6: return new FirstChildSelector(left);
		case 7: return new LastChildSelector(left);
		case 8: return new FirstOfTypeSelector(left);
		case 9: return new LastOfTypeSelector(left);
		default: return left;
		}
	}
}
