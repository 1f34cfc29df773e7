/*
 * Holds a string and serialises it as a single-quoted literal, escaped through Util.escapeLiteral
 * for that quote character.
 */
package com.evmefen.css;

public class LiteralValue implements Value {
	String value;
	
	public LiteralValue(String v) {
		value = v;
	}
	
	public byte getType() {
		return 3;
	}
	
	public StringBuffer serialise(StringBuffer sb) {
		sb.append('\'');
		Util.escapeLiteral(value,'\'',sb);
		sb.append('\'');
		return sb;
	}
}
