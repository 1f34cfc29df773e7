/*
 * A numeric CSS value held as a double, with an optional unit suffix.
 */
package com.evmefen.css;

import java.math.BigDecimal;

public class RealValue extends NumericValue {
	double value;

	public RealValue(double v) {
		this.value = v;
	}

	public double getValue() {
		return value;
	}

	public StringBuffer serialise(StringBuffer sb) {
		// Writes 2.50 as 2.5 and 100.0 as 100, never in exponent form.
		sb.append(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
		if (unit != null) sb.append(unit);
		return sb;
	}
}
