/*
 * Matches a DOM element against one CSS attribute test: existence, an exact value, a
 * space-separated word list containing the value, or a value equal to it or starting with it plus
 * a hyphen. An optional left selector is matched first, and the element it returns is tested.
 * serialiseImpl writes the left part and then the test, using #value for id equality and .value
 * for class words.
 */
package com.evmefen.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class AttributeSelector extends NTSelector {

	public static final byte EXISTS = 1;
	public static final byte EQUALS = 2;
	public static final byte INCLUDES = 3;
	public static final byte DASH = 4;

	String name;
	String value;
	int oper;
	boolean isIdAtt;

	public AttributeSelector(String name, int oper_, String value) {
		super(null, null);
		this.name = name;
		this.oper = oper_;
		this.value = value;
		// Precomputed so isId and serialiseImpl treat [id="x"] as the shorthand #x.
		isIdAtt = oper == EQUALS && name.equals("id");
	}

	public int getType() {
		return 3;
	}

	public Element match(Element el) {
		Element retel = null;
		if (left != null) {
			el = left.match(el);
		}
		if (el != null) {
			Attr attr = el.getAttributeNode(name);
			if (attr != null) {
				if (oper == EXISTS) {
					retel = el;
				} else if (oper == EQUALS) {
					if (value.equals(attr.getValue())) {
						retel = el;
					}
				} else if (oper == INCLUDES) {
					String v = attr.getValue();
					if (v.equals(value)) {
						retel = el;
					} else {
						// Scans each occurrence of value and accepts it only when it is bounded by
						// spaces or the string ends; for v "ab b" and value "b", the hit at 1
						// follows 'a' and is skipped, the search resumes at 3, and that hit
						// follows a space and reaches the end, so it matches.
						int toklen = value.length();
						int n = v.indexOf(value);
						int maxn = v.length();
						while (n >= 0 && n + toklen <= maxn) {
							if (n == 0 && n + toklen < maxn
									&& v.charAt(n + toklen) == ' ') { // begin
								retel = el;
								break;
							} else if (n > 0 && v.charAt(n - 1) == ' ') { // end,
																			// middle
								if (n + toklen == maxn
										|| v.charAt(n + toklen) == ' ') {
									retel = el;
									break;
								}
							}
							// Stops when no room remains for another occurrence after the current
							// one plus a separator.
							if (n + toklen + 1 >= maxn) {
								break;
							}
							n = v.indexOf(value, n + toklen + 1);
						}
					}
				} else if (oper == DASH) {
					String v = attr.getValue();
					int toklen = value.length();
					if (v.startsWith(value)) {
						// Accepts the whole value or a prefix followed by '-', so "en" matches
						// "en" and "en-US" but not "english".
						if (toklen == v.length() || v.charAt(toklen) == '-') {
							retel = el;
						}
					}

				}
			}
		}
		return retel;
	}

	@Override
	public boolean isId() {
		return isIdAtt;
	}

	@Override
	public boolean equals(Object obj) {
		AttributeSelector b;
		return super.equals(obj)
				&& oper == (b = (AttributeSelector) obj).oper
				&& (name == null && b.name == null || name != null
						&& name.equals(b.name))
				&& (value == null && b.value == null || value != null
						&& value.equals(b.value));
	}

	protected StringBuffer serialiseImpl(StringBuffer sb) {
		if (left != null) {
			left.serialiseImpl(sb);
		}
		if (isId()) {
			sb.append('#');
			sb.append(value);
		} else if (oper == INCLUDES && name.equals("class")) {
			sb.append('.');
			sb.append(value);
		} else {
			sb.append('[');
			sb.append(name);
			if (oper == EQUALS || oper == INCLUDES || oper == DASH) {

				if (oper == INCLUDES) {
					sb.append('~');
				} else if (oper == DASH) {
					sb.append('|');
				}

				sb.append('=');
				sb.append('"');
				sb.append(value);
				sb.append('"');

			}
			sb.append(']');
		}
		return sb;
	}

}
