/*
 * Holds an attribute name and serialises it as the CSS text attr(name).
 */
package com.evmefen.css;

public class AttrValue extends FunctionValue {

	String attr;

	public AttrValue(String name) {
		this.attr = name;
	}

	@Override
	public StringBuffer serialise(StringBuffer sb) {
		sb.append("attr(");
		sb.append(attr);
		sb.append(')');
		return sb;
	}

}
