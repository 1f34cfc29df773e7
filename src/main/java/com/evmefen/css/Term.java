package com.evmefen.css;

/**
 * a term of an expression: its value, the next term and the operator (' ', ',' or '/') between them
 */
public class Term {
	public Value value;
	public Term next;
	public char oper = ' ';

	public Term(char oper, Value v, Term prev) {
		value = v;
		if (prev != null) {
			prev.next = this;
			prev.oper = oper;
		}
	}

	public StringBuffer serialise(StringBuffer sb) {
		for (Term t = this; t != null; t = t.next) {
			t.value.serialise(sb);
			if (t.next != null) sb.append(t.oper);
		}
		return sb;
	}

	public String toString() {
		return serialise(new StringBuffer()).toString();
	}
}
