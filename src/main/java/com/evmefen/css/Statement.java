/*
 * Abstract base of stylesheet statements, each serialised into a buffer, optionally
 * pretty-printed.
 */
package com.evmefen.css;

public abstract class Statement {
	public abstract StringBuffer serialise(StringBuffer sb, boolean prettyPrint);
}
