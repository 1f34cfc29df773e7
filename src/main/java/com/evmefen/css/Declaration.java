/*
 * Pairs a property name with a value term and writes them as CSS declaration text.
 */
package com.evmefen.css;

public class Declaration {
	Ident propertyName;
	Term value;

	public Declaration(Ident propertyName, Term value) {
		this.propertyName = propertyName;
		this.value = value;
	}

	public StringBuffer serialise(StringBuffer sb, boolean prettyPrint) {
		// A null property name writes nothing, even when a value is set.
		if (propertyName != null) {
			propertyName.serialize(sb).append(':');
			if (prettyPrint) sb.append(' ');
			if (value != null) value.serialise(sb);
			sb.append(';');
			if (prettyPrint) sb.append('\n');
		}
		return sb;
	}
}
