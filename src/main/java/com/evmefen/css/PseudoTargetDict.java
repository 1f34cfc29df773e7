package com.evmefen.css;

/**
 * a pseudo-element or pseudo-class: its code, its name and the selector operator it maps to
 * (1 for pseudo-elements, which stay on the selector)
 */
public class PseudoTargetDict {
	int code;
	String name;
	int oper;

	public PseudoTargetDict(int code, String name, int oper) {
		this.code = code;
		this.name = name;
		this.oper = oper;
	}
}
