package com.evmefen.siteconfig.calendar;

import java.util.HashMap;
import java.util.Map;

public enum CalendarExceptionType {
    CET_DAY,
    CET_MONTH_DAY,
    CET_YEAR_DAY,
    CET_DATE;

    /**
     * Keys are the element names of children under include and exclude; any other name makes
     * getCalendarExceptionType return null.
     */
    private static final Map<String, CalendarExceptionType> types = new HashMap<String, CalendarExceptionType>();
    static {
        types.put("day",      CET_DAY);           // formatted as a weekday name or 1=Sunday...7=Saturday
        types.put("monthDay", CET_MONTH_DAY);     // formatted as a day of month number: 1...31
        types.put("yearDay",  CET_YEAR_DAY);      // formatted as occurring ISO month/day: mmdd
        types.put("date",     CET_DATE);          // formatted as ISO date: yyyymmdd
    }

    public static CalendarExceptionType getCalendarExceptionType(String name) {
        return types.get(name);
    }
}
