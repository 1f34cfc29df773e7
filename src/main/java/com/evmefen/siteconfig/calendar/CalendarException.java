package com.evmefen.siteconfig.calendar;

/**
 * One include or exclude rule read from the calendar configuration; the meaning of variant depends
 * on type.
 */
public class CalendarException {
    CalendarExceptionType type;
    boolean include;
    /** the variant part of legal dates; either day, month-day, year-day or full date according to type */
    int variant;
    /** optional explicit issue number for include dates */
    int issueNumber;

    CalendarException(CalendarExceptionType type, boolean include) {
        this.type = type;
        this.include = include;
        // other fields initialized elsewhere
    }
}
