package com.evmefen.css;

/**
 * abstract base for numbers, with an optional unit
 */
public abstract class NumericValue implements Value {
	String unit;

	public NumericValue() {
	}

	public NumericValue(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public abstract double getValue();

	public byte getType() {
		return 1;
	}
}
