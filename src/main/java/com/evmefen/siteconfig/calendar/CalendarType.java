/*
 * Maps a configuration name to a publishing schedule kind; empty, null and unrecognized names all
 * resolve to daily.
 */
package com.evmefen.siteconfig.calendar;

import java.util.HashMap;
import java.util.Map;

public enum CalendarType {
    CT_DAILY,
    CT_WEEKLY,
    CT_BIWEEKLY,
    CT_MONTHLY,
    CT_BIMONTHLY,
    CT_PLAIN;

    private static final Map<String, CalendarType> types = new HashMap<String, CalendarType>();
    static {
        types.put("",         CT_DAILY);
        // HashMap accepts a null key, so a null name is found here without needing the fallback
        // below.
        types.put(null,       CT_DAILY);
        types.put("daily",    CT_DAILY);
        types.put("weekly",   CT_WEEKLY);
        types.put("biweekly", CT_BIWEEKLY);
        types.put("monthly",  CT_MONTHLY);
        types.put("bimonthly",CT_BIMONTHLY);
        types.put("plain",    CT_PLAIN);
    }

    public static CalendarType getCalendarType(String name) {
        CalendarType ct = types.get(name);
        // Lookups are case sensitive: "Weekly" misses the map and becomes CT_DAILY rather than
        // null.
        if (ct == null)
            ct = CT_DAILY;
        return ct;
    }
}
