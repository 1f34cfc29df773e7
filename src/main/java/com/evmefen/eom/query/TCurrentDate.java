package com.evmefen.eom.query;

public
class TCurrentDate extends Macro
{
    protected String format;
    protected int days;
    protected int hours;
    protected int minutes;
    protected int seconds;
    
    /**
     * The element name comes from the caller; this class does not fix it.
     */
    public TCurrentDate(String name,String format,int days,int hours,int minutes,int seconds) {
        super(name);
        this.format = format;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     Returns a string Representation of this object in a format that
     is compatible with the EOM query syntax.
     In particular, the representation will be an eom element of the form
     {@code <qm:currentDate format='yyyyMMddHHmm'/>}.
     */
    public String toString() {
        // Attributes are written only when set: a null format or a zero offset leaves its
        // attribute out, so an offset of zero and no offset render alike. Values go between single
        // quotes as given.
        StringBuffer sb = new StringBuffer();
        sb.append("<qm:");
        sb.append(name);
        if (format != null) {
            sb.append(" format='");
            sb.append(format);
            sb.append('\'');
        }
        if (days != 0) {
            sb.append(" days='");
            sb.append(days);
            sb.append('\'');
        }
        if (hours != 0) {
            sb.append(" hours='");
            sb.append(hours);
            sb.append('\'');
        }
        if (minutes != 0) {
            sb.append(" minutes='");
            sb.append(minutes);
            sb.append('\'');
        }
        if (seconds != 0) {
            sb.append(" seconds='");
            sb.append(seconds);
            sb.append('\'');
        }
        sb.append("/>");
        return sb.toString();
    }
}
