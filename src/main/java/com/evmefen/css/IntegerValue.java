/*
 * Holds a whole-number CSS value with an optional unit suffix.
 */
package com.evmefen.css;

public class IntegerValue extends NumericValue {
	int value;

	public IntegerValue(int v) {
		this.value = v;
	}
	public IntegerValue(int v, String unit) {
		super(unit);
		this.value = v;
	}

	public double getValue() {
		return (double) value;
	}

	public StringBuffer serialise(StringBuffer sb) {
		sb.append(value);
		// With a null unit only the digits are written; 12 with unit px writes 12px.
		if (unit != null) sb.append(unit);
		return sb;
	}
}
