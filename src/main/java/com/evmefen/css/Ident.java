/*
 * A CSS identifier whose serialisation and string form are its bare name.
 */
package com.evmefen.css;

public class Ident {
	String name;

	public Ident(String name) {
		this.name = name;
	}

	public StringBuffer serialize(StringBuffer sb) {
		return sb.append(name);
	}

	public String toString() {
		return name;
	}
}
