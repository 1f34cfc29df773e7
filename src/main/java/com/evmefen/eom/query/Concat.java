/*
 * Appends strings; null additions are ignored, and a null value takes the first non-null addition.
 */
package com.evmefen.eom.query;

public class Concat {
	String value;
	
	public Concat(String value) {
		this.value = value;
	}
	
	public void add(String s) {
		if (s != null && value != null) {
			value += s;
		}
		else {
			if (s != null) {
				value = s;
			}
		}	
	}
	
	public String toString() {
		return value;
	}
}
