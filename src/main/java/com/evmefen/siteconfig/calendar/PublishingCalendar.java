package com.evmefen.siteconfig.calendar;

import com.evmefen.siteconfig.Property;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Builds the publishing dates from the calendar configuration and finds the one that follows a
 * given date.
 */
public class PublishingCalendar {

    private static final Logger log = Logger.getLogger(PublishingCalendar.class);

    private final Property calendarProp;

    private CalendarType type;
    private CalendarFormat format;

    private int startDate;
    private int startNumber;

    private int midNight;

    private String language;

    /** index of day of week on which the week starts, 1==Sunday...7==Saturday */
    private int firstDayOfWeek;

    /** month day (mmdd) on which the numbering starts from 1 in a year; -1 means no reset */
    private int yearDayReset;
    /** rule for the first week of the year:
     *  0 means "any";
     *  1 means "full";
     *  2 means "thursday" (the default); */
    private int firstWeekOfYear;

    private int lastYear;
    private int lastMonth;

    private boolean skipNumbers;

    /** List of CalendarException (both inclusion and exclusion) */
    private List<CalendarException> calendarExceptions;

    /** Map of Property objects keyed by ordinal number */
    private Map<Integer , Property> issues;
    /** Map of Property objects keyed by ordinal number */
    private Map<Integer , Property> dayNames;
    /** Map of Property objects keyed by ordinal number */
    private Map<Integer , Property> monthNames;

    public PublishingCalendar(Property calendarProp) {
        this.calendarProp = calendarProp;
        init();
    }

    public CalendarType getCalendarType() { return type; }

    public CalendarFormat getCalendarFormat() { return format; }

    /**
     * Gets the next available publishing date after a reference date.
     * @param targetDate the reference date; if null, the current date is used
     * @param withMidnightCorrection if true, a time correction will be applied to current date if no reference date is supplied
     * @return the next publication date.
     */
    public PublishingDate getNextDate(PublishingDate targetDate, boolean withMidnightCorrection) {

        if (targetDate == null) {
            Calendar cal = Calendar.getInstance();
            // Applies only when no reference date was given; e.g. with 2 hours, 23:00 already
            // counts as the next day.
            if (targetDate == null && withMidnightCorrection && midNight != 0)
                cal.add(Calendar.HOUR_OF_DAY, midNight); // shift the current time by the configured number of hours
            targetDate = new PublishingDate(getYyyyMmDd(cal));
        }

        PublishingDate[] publishingDates = buildPublishingDates(targetDate);
        // With no generated schedule, or only a single date, the answer is simply the day after
        // the target.
        if (publishingDates == null || publishingDates.length <= 1) {
            Calendar cal = targetDate.getCalendar();
            cal.add(Calendar.DATE, 1);
            return new PublishingDate(cal);
        }

        // A hit returns the following entry; a miss gives -(insertion point) - 1, so -(pos+1) is
        // the first later date. E.g. target 20240108 between 20240105 and 20240112: pos = -2,
        // index 1.
        int pos = java.util.Arrays.binarySearch(publishingDates, targetDate);
        if (pos >= 0) {
            if (pos + 1 < publishingDates.length)
                return publishingDates[pos + 1];
        } else if (-(pos+1) < publishingDates.length)
            return publishingDates[-(pos+1)];
        Calendar cal = targetDate.getCalendar();
        cal.add(Calendar.DATE, 1);
        return new PublishingDate(cal);
    }


    ////////////////////////////////////////   private methods   ////////////////////////////////////////

    private void init() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String s;
        type = CalendarType.getCalendarType(calendarProp.getAttribute("type"));
        format = CalendarFormat.getCalendarFormat(calendarProp.getAttribute("format"));

        // Each numeric attribute below keeps its current value (0 if never set) when absent or
        // unparsable; the error is logged.
        s = calendarProp.getAttribute("firstDate");
        try {
            if (s != null && s.length() > 0)
                startDate = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            log.error("invalid firstDate: " + s);
            log.error(ex);
        }

        s = calendarProp.getAttribute("firstIssue");
        try {
            if (s != null && s.length() > 0)
                startNumber = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            log.error("invalid firstIssue: " + s);
            log.error(ex);
        }

        // Absent, empty or unparsable values give -1 (no reset); "none" is expected and not
        // logged.
        s = calendarProp.getAttribute("resetIssueDay");
        try {
            if (s != null && s.length() > 0)
                yearDayReset = Integer.parseInt(s);
            else
                yearDayReset = -1;
        } catch (NumberFormatException ex) {
            yearDayReset = -1;
            if (!"none".equals(s)) {
                log.error("invalid resetIssueDay: " + s);
                log.error(ex);
            }
        }

        s = calendarProp.getAttribute("midnightCorrection");
        try {
            if (s != null && s.length() > 0)
                midNight = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            log.error("invalid midnightCorrection: " + s);
            log.error(ex);
        }

        s = calendarProp.getAttribute("firstDayOfWeek");
        try {
            if (s != null && s.length() > 0)
                firstDayOfWeek = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            log.error("invalid firstDayOfWeek: " + s);
            log.error(ex);
        }
        // Zero or negative values, including the default when unset, become Sunday.
        if (firstDayOfWeek <= 0)
            firstDayOfWeek = 1;     // 1 == Sunday

        s = calendarProp.getAttribute("firstWeekOfYear");
        if (s != null && s.length() > 0) {
            if ("any".equals(s))
                firstWeekOfYear = 0;
            else if ("full".equals(s))
                firstWeekOfYear = 1;
            else if ("thursday".equals(s))
                firstWeekOfYear = 2;
        } else
            firstWeekOfYear = 2;       // default is "thursday"

        // Inclusions are read before exclusions; both go into the one calendarExceptions list.
        Property prop = calendarProp.getProperty("include");
        if (prop != null)
            readExceptions(prop, true,  df);

        prop = calendarProp.getProperty("exclude");
        if (prop != null)
            readExceptions(prop, false, df);

        prop = calendarProp.getProperty("issues");
        if (prop != null)
            issues = readPropMap(prop, "issue");

        prop = calendarProp.getProperty("monthNames");
        if (prop != null)
            monthNames = readPropMap(prop, "monthName");

        prop = calendarProp.getProperty("dayNames");
        if (prop != null)
            dayNames = readPropMap(prop, "dayName");
    }

    /**
     * Appends one CalendarException per child of prop. Only include rules carry an issue number,
     * -1 when absent or malformed.
     */
    private void readExceptions(Property prop, boolean isInclude, SimpleDateFormat df) {
        CalendarException ce;
        CalendarExceptionType cet;
        Property[] pa = prop.getProperties();
        if (pa != null) {
            if (calendarExceptions == null)
                calendarExceptions = new ArrayList<CalendarException>();
            for (Property p : pa) {
                cet = CalendarExceptionType.getCalendarExceptionType(p.getName());
                ce = new CalendarException(cet, isInclude);
                if (isInclude) {
                    String s = p.getAttribute("issueNumber");
                    if (s != null && s.length() > 0) {
                        try {
                            ce.issueNumber = Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            log.error("bad issueNumber: " + s);
                            ce.issueNumber = -1;
                        }
                    } else
                        ce.issueNumber = -1;
                }
                String s = p.getAttribute("name");
                if (s == null || s.length() == 0) {
                    log.error("null or void name");
                    return;
                } else {
                    switch(cet) {
                    case CET_DAY:
                        try {
                            // Accepts a Day constant name spelled exactly, e.g. "Monday", or a
                            // number 1 to 7; both use Calendar.DAY_OF_WEEK numbering.
                            ce.variant = Day.valueOf(s).ordinal() + 1;
                        } catch (IllegalArgumentException ex) {
                            try {
                                int n = Integer.parseInt(s);
                                if (n >= 1 && n <= 7)
                                    ce.variant = n;
                                else {
                                    log.error("invalid day: " + s);
                                    return;
                                }
                            } catch (NumberFormatException ex1) {
                                log.error("invalid day: " + s);
                                return;
                            }
                        }
                        break;

                    case CET_DATE:
                        try {
                            ce.variant = Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            log.error("invalid date: " + s);
                            return;
                        }
                        break;

                    case CET_MONTH_DAY:
                        try {
                            int iv = Integer.parseInt(s);
                            if (iv >= 1 && iv <= 31)
                                ce.variant = iv;
                            else {
                                log.error("invalid monthDay: " + s);
                                return;
                            }
                        } catch (NumberFormatException ex1) {
                            log.error("invalid day: " + s);
                            return;
                        }
                    break;

                    case CET_YEAR_DAY:
                        try {
                            int iv = Integer.parseInt(s);
                            // Parsed mmdd loses its leading zero, so 0315 becomes 315 and the
                            // allowed range is 101 to 3112.
                            if (iv >= 101 && iv <= 3112)
                                ce.variant = iv;
                            else {
                                log.error("invalid yearDay: " + s);
                                return;
                            }
                        } catch (NumberFormatException ex1) {
                            log.error("invalid yearDay: " + s);
                            return;
                        }
                        break;

                    default:
                        continue;
                    }
                    calendarExceptions.add(ce);
                }
            }
        }
    }

    /**
     * Returns null when there are no matching children, so callers test for null. Entries whose
     * number attribute is not an integer are logged and dropped; a repeated number replaces the
     * earlier entry.
     */
    private Map<Integer , Property> readPropMap(Property prop, String name) {
        Property[] pa = prop.getProperties(name);
        if (pa != null && pa.length > 0) {
            Map<Integer , Property> issues = new HashMap<Integer , Property>();
            for (Property p : pa) {
                try {
                    Integer key = new Integer(p.getAttribute("number"));
                    issues.put(key, p);
                } catch (NumberFormatException ex) {
                    log.error("bad number: " + p.getAttribute("number"));
                }
            }
            return issues;
        } else
            return null;
    }

    /**
     * Walks from startDate to one year past the target, adds inclusions, sorts, removes duplicates
     * and numbers the result. A null return sends getNextDate to the next-day answer.
     */
    private PublishingDate[] buildPublishingDates(PublishingDate targetDate) {
        if (startDate < 262209)
            return null;
        int maxdate = 0;
        if (targetDate != null) {
            maxdate = targetDate.getIssueDate();
            if (maxdate == 0)
                return null;
        }
        Work w = new Work(maxdate);

        // The extra year makes sure a later date exists; e.g. target 20240315 stops generation
        // before 20250315.
        w.maxCal.add(Calendar.YEAR, 1);

        // Numbering depends on walking from startDate, so generation always begins there rather
        // than near the target.
        w.cal = setCalendar(null, startDate);

        if (type != CalendarType.CT_PLAIN) {
            while (w.maxCal.after(w.cal)) {
                // Inclusions are added even on excluded days, since insertInclusions runs
                // regardless.
                if (w.isExcluded() == false)
                    w.addDate();
                w.insertInclusions();
                w.incrementCalendar();
            }
        } else {
            while (w.maxCal.after(w.cal)) {
                w.insertInclusions();
                w.incrementCalendar();
            }
        }

        // calcNumbers reads pdarray, so it is reassigned whenever pds is trimmed.
        PublishingDate[] pds = w.pdarray = new PublishingDate[w.pdlist.size()];
        w.pdlist.toArray(pds);

        Arrays.sort(pds);

        // remove duplicate dates from the sorted array
        if (pds.length > 1) {
            // k marks the last kept entry; e.g. a a b c c ends with k = 2, then k + 1 = 3 entries
            // are kept.
            int k = 0;
            for (int i = 1; i < pds.length; i++) {
                if (pds[k].compareTo(pds[i]) != 0) {
                    k++;
                    if (k < i)
                        pds[k] = pds[i];
                }
            }
            k += 1;
            if (k < pds.length)
                pds = w.pdarray = Arrays.copyOf(pds, k);
        }

        // Numbering runs after removing duplicates so that a date produced twice takes only one
        // number.
        w.calcNumbers();

        return pds;
    }

    /**
     * Reuses cal when given, else creates one; clear() drops all time fields. E.g. 20240315: y =
     * 2024, t = 315, m = 2 (zero-based March), day = 315 - 300 = 15.
     */
    static Calendar setCalendar(Calendar cal, int yyyymmdd) {
        if (cal == null)
            cal = Calendar.getInstance();
        cal.clear();
        int y;
        cal.set(Calendar.YEAR, y = yyyymmdd / 10000);
        int t;
        int m;
        cal.set(Calendar.MONTH, m = (t = yyyymmdd - (y * 10000)) / 100 - 1);
        cal.set(Calendar.DAY_OF_MONTH, t - (m + 1) * 100);
        return cal;
    }

    static int getYyyyMmDd(Calendar cal) {
        // Calendar.MONTH is zero-based, hence the + 1.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    ////////////////////////////////////////   Work   ////////////////////////////////////////

    private class Work {
        /**
         * State for one buildPublishingDates call: the walking calendar, its end, and the month
         * and year whose inclusions were already added.
         */
        Calendar cal;
        Calendar maxCal;
        /**
         * These start at 0, so the first visited month and year always get their inclusions.
         */
        int prevYear;
        int prevMonth;

        List<PublishingDate> pdlist = new ArrayList<PublishingDate>(365 * 5);
        PublishingDate[] pdarray;

        public Work(int maxdate) {
            if (maxdate < 4096) {
                maxCal = Calendar.getInstance();
                // strip any time
                maxCal.clear(Calendar.HOUR);
                maxCal.clear(Calendar.SECOND);
                maxCal.clear(Calendar.SECOND);
                maxCal.clear(Calendar.MILLISECOND);
            } else
                maxCal = setCalendar(null, maxdate);
        }

        /**
         * Assigns issue numbers in date order, starting from startNumber.
         */
        public void calcNumbers() {
            int prevmmdd = 0;
            int number = startNumber;
            if (pdarray.length <= 0)
                return;
            // Seeding prevmmdd with the first date keeps the first entry from triggering a reset,
            // so it keeps startNumber.
            if (yearDayReset != -1)
                prevmmdd = pdarray[0].getIssueDate() % 10000;
            for (PublishingDate pd : pdarray) {
                if (yearDayReset != -1) {
                    int mmdd;
                    // Restarts at 1 on the first date at or past the reset day, after dates before
                    // it or after the year wrapped. E.g. reset 901: 825 then 905 resets; reset
                    // 101: 1225 then 108 resets.
                    if ((mmdd = (pd.getIssueDate() % 10000)) >= yearDayReset &&
                            (prevmmdd < yearDayReset || prevmmdd > mmdd))
                        number = 1;
                    prevmmdd = mmdd;
                }

                if (issues != null) {
                    Property issue;
                    // Numbers whose issue entry has a skip attribute are passed over, possibly
                    // several in a row.
                    while ((issue = issues.get(number)) != null) {
                        if (issue.getAttribute("skip") != null)
                            number++;
                        else
                            break;
                    }
                }

                int in;
                // A date with an explicit issue number keeps it; the counter advances only when
                // that number equals the current one.
                if ((in = pd.getIssueNumber()) == -1) {
                    pd.setIssueNumber(number);
                    number++;
                } else if (in == number)
                    number++;
            }
        }

        /**
         * Advances cal by one period of the calendar type; CT_PLAIN steps monthly like CT_MONTHLY.
         */
        public void incrementCalendar() {
            switch(type) {
            case CT_DAILY:
                this.cal.add(Calendar.DATE, 1);
                break;
            case CT_WEEKLY:
                this.cal.add(Calendar.DATE, 7);
                break;
            case CT_BIWEEKLY:
                this.cal.add(Calendar.DATE, 14);
                break;
            case CT_PLAIN:
            case CT_MONTHLY:
                this.cal.add(Calendar.MONTH, 1);
                break;
            case CT_BIMONTHLY:
                // Visits the skipped month on a copy so its inclusions are still added, then
                // restores cal and steps two months.
                Calendar skipped = this.cal;
                this.cal = (Calendar) skipped.clone();
                this.cal.add(Calendar.MONTH, 1);
                insertInclusions();
                this.cal = skipped;
                this.cal.add(Calendar.MONTH, 2);
                break;
            }
        }

        public void insertInclusions() {
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            // Each month and year adds its inclusions once, however many steps of a daily or
            // weekly walk fall in it.
            if (prevMonth != m) {
                prevMonth = m;
                addYearDayInclusions(y, m);
                addMonthDayInclusions(y, m);
            }
            if (prevYear != y) {
                prevYear = y;
                addDateInclusions(y);
            }
        }

        /**
         * Date includes are added in the first visited month of their year.
         */
        private void addDateInclusions(int y) {
            if (calendarExceptions != null)
                for (CalendarException ce : calendarExceptions)
                    if (ce.include && ce.type == CalendarExceptionType.CET_DATE && y == (ce.variant / 10000))
                        pdlist.add(new PublishingDate(ce.variant, ce.issueNumber));
        }

        /**
         * Adds every yearDay include whose month matches m, dated in year y; e.g. variant 1225 in
         * 2024 gives 20241225.
         */
        private void addYearDayInclusions(int y, int m) {
            if (calendarExceptions != null)
                for (CalendarException ce : calendarExceptions)
                    if (ce.include && ce.type == CalendarExceptionType.CET_YEAR_DAY && m == (ce.variant / 100))
                        pdlist.add(new PublishingDate(y * 10000 + ce.variant, ce.issueNumber));
        }

        private void addMonthDayInclusions(int y, int m) {
            if (calendarExceptions != null) {
                // Month-day inclusions past the month's length are skipped, e.g. 31 in April or 30
                // in February.
                int days = setCalendar(null, y * 10000 + m * 100 + 1).getActualMaximum(Calendar.DAY_OF_MONTH);
                for (CalendarException ce : calendarExceptions)
                    if (ce.include && ce.type == CalendarExceptionType.CET_MONTH_DAY && ce.variant <= days)
                        pdlist.add(new PublishingDate(y*10000 + m*100 + ce.variant, ce.issueNumber));
            }
        }

        public void addDate() {
            addDate(getYyyyMmDd(cal));
        }

        public void addDate(int yyyymmdd) {
            pdlist.add(new PublishingDate(yyyymmdd));
        }

        /**
         * Only exclude rules are consulted; CET_DAY values compare directly with
         * Calendar.DAY_OF_WEEK, where Sunday is 1.
         */
        public boolean isExcluded() {
            if (calendarExceptions != null) {
                for (CalendarException ce : calendarExceptions)
                    if (!ce.include)
                        switch(ce.type) {
                            case CET_DAY:
                                if (ce.variant == cal.get(Calendar.DAY_OF_WEEK))
                                    return true;
                                break;
                            case CET_DATE:
                                if (ce.variant == getYyyyMmDd(cal))
                                    return true;
                                break;
                            case CET_MONTH_DAY:
                                if (ce.variant == cal.get(Calendar.DAY_OF_MONTH))
                                    return true;
                                break;
                            case CET_YEAR_DAY:
                                if (ce.variant == (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH))
                                    return true;
                                break;
                        }
            }
            return false;
        }

    }

}
