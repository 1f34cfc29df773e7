/*
 * Stores a day and second offset with an optional format, exactly as given, and renders them as a
 * qm:Today query element.
 */
package com.evmefen.eom.query;

public
class TodayMacro extends Macro
{
    protected int days;
    protected int seconds;
    protected String format;

    public TodayMacro(int days,int seconds,String format) {
        super("Today");
        this.days = days;
        this.seconds = seconds;
        this.format = format;
    }

    public int getDays() {
        return days;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * The final append closes the quote of secs, or of format when one is set, so days and secs
     * always appear.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<qm:");
        sb.append(name);
        sb.append(" days='");
        sb.append(days);
        sb.append("' secs='");
        sb.append(seconds);
        if (format != null) {
            sb.append("' format='");
            sb.append(format);
        }
        sb.append("'/>");
        return sb.toString();
    }
}
