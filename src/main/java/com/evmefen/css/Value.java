package com.evmefen.css;

/**
 * a value of a css declaration; its type is 1 numeric, 2 symbol, 3 literal or 4 function
 */
public interface Value {
	public byte getType();
	public StringBuffer serialise(StringBuffer sb);
}
