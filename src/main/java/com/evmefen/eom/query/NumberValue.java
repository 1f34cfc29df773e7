package com.evmefen.eom.query;

/**
 Represents a number computed by the compact syntax, held in a Java {@code double}.
 */
public
class NumberValue
{
    double value;

    public NumberValue(double val) {
        value = val;
    }

    public double doubleValue() {
        return value;
    }

    /**
     Returns the number as the query XML writes it: a whole number without ".0".
     */
    public String toString() {
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long)value);
        }
        return Double.toString(value);
    }
}
