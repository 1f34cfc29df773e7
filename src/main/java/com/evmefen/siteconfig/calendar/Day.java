/*
 * Weekday names in Sunday-first order, so ordinal 0 is Sunday.
 */
package com.evmefen.siteconfig.calendar;

public enum Day {
    Sunday,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday;
}
