/*
 * Maps a configuration name to a calendar output format, where "date" and "number" select
 * explicitly and every other name falls back to date.
 */
package com.evmefen.siteconfig.calendar;

import java.util.HashMap;
import java.util.Map;

public enum CalendarFormat {
    CF_DATE,
    CF_NUMBER;

    private static final Map<String, CalendarFormat> formats = new HashMap<String, CalendarFormat>();
    static {
        formats.put("",       CF_DATE);
        formats.put(null,     CF_DATE);
        formats.put("date",   CF_DATE);
        formats.put("number", CF_NUMBER);
    }

    public static CalendarFormat getCalendarFormat(String name) {
        CalendarFormat cf = formats.get(name);
        // An unknown name such as "numeric" misses the map and gets CF_DATE, so the result is
        // never null.
        if (cf == null)
            cf = CF_DATE;
        return cf;
    }
}
