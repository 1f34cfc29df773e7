/*
 * A CSS value of type 2 that serialises its text unchanged.
 */
package com.evmefen.css;

public class SymbolValue implements Value {
	String value;

	public SymbolValue(String v) {
		value = v;
	}

	public byte getType() {
		return 2;
	}

	public StringBuffer serialise(StringBuffer sb) {
		return sb.append(value);
	}
}
