/*
 * Holds a lower and upper bound, each a Date, a Macro or null, built from millis, 14-digit UTC
 * strings, macros or one range string. toString renders the bounds either as q:LowValue and
 * q:HighValue elements or as a space-separated pair with fixed defaults for missing bounds; the
 * getters expose Dates only or the raw objects.
 */
package com.evmefen.eom.query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A helper class representing date ranges in
 * query statements.
 */
public class DateRange {

    static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Set only by the range-string constructor's 14-digit branch; toString formats with its own
     * instance.
     */
    SimpleDateFormat df;
    Object from;
    Object to;

	boolean useNewFormat;
	

    public DateRange(Object lowerDate, Object upperDate, boolean useNewFormat) {
        this.from = lowerDate;
        this.to = upperDate;
		this.useNewFormat = useNewFormat;
    }

    public DateRange(long lowerMillis, long upperMillis, boolean useNewFormat) {
        this.from = new Date(lowerMillis);
        this.to = new Date(upperMillis);
		this.useNewFormat = useNewFormat;
    }

	/**
	 * A malformed string bound becomes the current time, not null.
	 */
	public DateRange(Macro from, String to, boolean useNewFormat) {
        this.from = from;
        this.to = string14ToDate(to);
		this.useNewFormat = useNewFormat;
	}

	public DateRange(String from, Macro to, boolean useNewFormat) {
        this.from = string14ToDate(from);
        this.to = to;
		this.useNewFormat = useNewFormat;
	}

	public DateRange(Macro from, Macro to, boolean useNewFormat) {
        this.from = from;
        this.to = to;
		this.useNewFormat = useNewFormat;
	}

    public DateRange(String inrange, boolean useNewFormat) {
		
		this.useNewFormat = useNewFormat;

		String range = inrange.trim();

		// A trimmed 29-char string with a space at index 14 is read as two 14-digit UTC
		// timestamps; anything else as two hexadecimal millisecond values separated by non-hex
		// characters, so "1F4-3E8" gives 500 and 1000 ms.
		if (range.length() != 29 || range.charAt(14) != ' ') {
			// skip spaces
			char[] chars = range.toCharArray();
			long low = 0, up = 0;
			int j = 0;
			while (j < chars.length && chars[j] == ' ') j++;
			low = 0;
			while (j < chars.length) {
				char c = chars[j];
				int d;
				if (c >= '0' && c <= '9') {
					d = c - '0';
				}
				else if (c >= 'A' && c <= 'F') {
					d = (c - 'A') + 10;
				}
				else if (c >= 'a' && c <= 'f') {
					d = (c - 'a') + 10;
				}
				else {
					break;
				}
				low = (low << 4) | d;
				j++;
			}
			// skip '-' e spaces
			j++;
			char c;
			while (j < chars.length && (((c = chars[j]) < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f'))) j++;
			up = 0;
			while (j < chars.length) {
				char c1 = chars[j];
				int d;
				if (c1 >= '0' && c1 <= '9') {
					d = c1 - '0';
				}
				else if (c1 >= 'A' && c1 <= 'F') {
					d = (c1 - 'A') + 10;
				}
				else if (c1 >= 'a' && c1 <= 'f') {
					d = (c1 - 'a') + 10;
				}
				else {
					break;
				}
				up = (up << 4) | d;
				j++;
			}
			// A zero value leaves its bound null, and so does an upper value equal to the constant
			// below.
			if (low > 0) {
				this.from = new Date(low);
			}
			if (up > 0 && up != 4294967295l) {
				this.to = new Date(up);
			}
		}
		else {
			this.df = null;
			// A parse failure is swallowed, leaving the unparsed bounds null.
			try {
                this.df = new SimpleDateFormat(METADATA_DATE_FORMAT);
				this.df.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.from = df.parse(range.substring(0, 14));
				this.to = df.parse(range.substring(15));
			}
			catch (Exception ex) {}
		}
    }

	public String toString() {
        try {
            SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuffer sb = new StringBuffer();
			// In the element form only non-null bounds are written, Dates as 14-digit UTC and
			// macros through toString.
			if (useNewFormat) {
				if (from != null) {
					sb.append("<q:LowValue>");
					if (from instanceof Date) {
						sb.append(df.format((Date)from));
					}
					else {
						sb.append(from.toString());
					}
					sb.append("</q:LowValue>");
				}
				if (to != null) {
					sb.append("<q:HighValue>");
					if (to instanceof Date) {
						sb.append(df.format((Date)to));
					}
					else {
						sb.append(to.toString());
					}
					sb.append("</q:HighValue>");
				}
			}
			else {
				// The plain form substitutes fixed 14-digit strings for missing bounds; the
				// separating space is omitted whenever either bound is a Macro.
				if (from != null && from instanceof Date) {
					sb.append(df.format((Date)from));
				}
				else {
					if (from != null) {
						sb.append(from.toString());
					}
					else {
						sb.append("16010101000000");
					}
				}
				if ((from == null || !(from instanceof Macro)) && (to == null || !(to instanceof Macro))) {
					sb.append(' ');
				}
				if (to != null && to instanceof Date) {
					sb.append(df.format((Date)to));
				}
				else {
					if (to != null) {
						sb.append(to.toString());
					}
					else {
						sb.append("99991231235959");
					}
				}
			}
            return sb.toString();
        }
        catch (Exception ex) {
			return "";
		}
	}

    /**
     * Return null when the bound is a Macro or missing; the Object getters return it as stored.
     */
    public Date getLowerDate() {
		if (from instanceof Date) {
			return (Date)from;
		}
		else {
			return null;
		}
	}

	public Date getUpperDate() {
		if (to instanceof Date) {
			return (Date)to;
		}
		else {
			return null;
		}
	}

	public Object getLowerDateObject() {
		return from;
	}

	public Object getUpperDateObject() {
		return to;
	}

	/**
	 * Returns the current time, never null, when the string is null, not 14 chars long or
	 * unparsable.
	 */
	protected Date string14ToDate(String s) {
		if (s != null && s.length() == 14) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				return df.parse(s);
			}
			catch (Exception ex) {}
		}
		return new Date();
	}
}
