/*
 * Wraps one Date built from a Date, epoch millis or a string, and prints it as a 14-digit UTC
 * timestamp.
 */
package com.evmefen.eom.query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A helper class representing dates in
 * query statements.
 */
public class DateValue {
	
    static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

    Date date;

	public DateValue(Date date) {
		this.date = date;
	}

	public DateValue(long millis) {
		date = new Date(millis);
	}

	public Date getDate() {
		return date; 
	}

	public DateValue(String idates) {
		
		String dates = idates.trim();

		// A trimmed string of exactly 14 chars is parsed as a UTC timestamp; others as hexadecimal
		// millis up to the first non-hex char, so "3E8" gives 1000 ms and no digits give the
		// epoch.
		if (dates.length() != 14) {

			long value = 0;
			char[] chars = dates.toCharArray();
			int j = 0;

			// skip spaces
			while (j < chars.length && chars[j] == ' ') j++;
			value = 0;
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
				value = (value << 4) | d;
				j++;
			}
			date = new Date(value);
		}
		else {
			// A failed 14-char parse leaves date null.
			try {
                SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = df.parse(dates);
			}
			catch (Exception ex) {}
		}
	}

	public String toString() {
        SimpleDateFormat df = null;
		try {
            df = new SimpleDateFormat(METADATA_DATE_FORMAT); 
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A null date prints the current time; a formatting error yields a fixed string.
			if (date != null) {
            	return df.format(date);
			}
			else {
				return df.format(new Date());
			}
        }
        catch (Exception ex) {
            return "20030401000000";
        }
	}
}
