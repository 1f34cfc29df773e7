package com.evmefen.css;

/**
 * a color named in the page accessories, at a tint
 */
public class SystemColorValue extends FunctionValue {
	String name;
	int tint;

	public SystemColorValue(String name, int tint) {
		this.name = name;
		this.tint = tint;
	}

	public StringBuffer serialise(StringBuffer sb) {
		sb.append("system-color('");
		Util.escapeLiteral(name, '\'', sb);
		sb.append("',").append(tint).append("%)");
		return sb;
	}
}
