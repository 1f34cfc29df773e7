package com.evmefen.eom.query;

/**
 Represents an unsigned integer value as defined by the EOM elementary
 type 'unsigned_integer', held in a Java {@code long}.
 */
public
class UnsignedIntegerValue
{
    long value;
    
    /**
     Creates an integer representation from a Java long value.
     */
    public UnsignedIntegerValue(long val) {
        value = val&~0L;
    }

    /**
     Returns the unsigned value as a Java long.
     */
    public long getValue() {
        return value;
    }
    
    /**
     Derive the unsigned integer value from a string.
     Skip leading space, stop at first non-digit.
     */
    public UnsignedIntegerValue(String sv) {
        // Only spaces are skipped, not tabs. Parsing stops at the first non-digit, so "  12ab"
        // gives 12, and "" or "x" gives 0. Values beyond Long.MAX_VALUE wrap without error. A null
        // argument throws NullPointerException.
        char chars[] = sv.toCharArray();
        int j;
        for (j=0;j < chars.length;j++) {
            if (chars[j] != ' ') {
                break;
            }
        }
        value = 0;
        while (j < chars.length) {
            int d;
            char c=chars[j];
            if (c < '0' || c > '9') {
                break;
            }
            d = c - '0';
            value = (value*10L)+d;
            j++;
        }
        value &= ~0L;
    }
    
    /**
     Returns a string representation of the unsigned value, padded with zeros if the
     number of digits is less than 10, as EOM requires.
     */
    public String toString() {
        // Pads to at least ten digits, so 42 becomes "0000000042"; longer values print in full,
        // and 20 chars hold any positive long.
        char buf[] = new char[20];
        StringBuffer sb = new StringBuffer();
        int j;
        int n;
        long v=value;
        if (v == 0) {
            sb.append("0000000000");
        } else {
            j=0;
            do {
                n = (int)(v%10);
                v = v/10;
                buf[j++] = (char)(n+'0');
            } while (v > 0);
            for (;j < 10;j++) {
                buf[j] = '0';
            }
            while (j > 0) {
                j--;
                sb.append(buf[j]);
            }
        }
        return sb.toString();
    }
}
