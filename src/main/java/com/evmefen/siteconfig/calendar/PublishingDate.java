/*
 * Pairs a yyyymmdd integer issue date with an issue number, which is -1 when none was given. Dates
 * convert to and from Calendar through PublishingCalendar helpers, and ordering compares the date
 * integers directly.
 */
package com.evmefen.siteconfig.calendar;

import java.util.Calendar;

public class PublishingDate implements Comparable<PublishingDate> {

    private int issueDate;
    private int issueNumber;

    public PublishingDate(Calendar cal) {
        issueDate = PublishingCalendar.getYyyyMmDd(cal);
        issueNumber = -1;
    }

    public PublishingDate(int issueDate) {
        this.issueDate = issueDate;
        issueNumber = -1;
    }

    public PublishingDate(int issueDate, int issueNumber) {
        this.issueDate = issueDate;
        this.issueNumber = issueNumber;
    }

    public int getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(int issueDate) {
        this.issueDate = issueDate;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public Calendar getCalendar() {
        return PublishingCalendar.setCalendar(null, issueDate);
    }

    @Override
    public int compareTo(PublishingDate o) {
        // Subtracting yyyymmdd values orders dates chronologically: 20240301 minus 20240229 gives
        // 72, which is positive, so March sorts after; the issue number plays no part.
        return this.issueDate - o.issueDate;
    }
}
