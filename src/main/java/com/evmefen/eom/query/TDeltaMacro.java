/*
 * Holds a day and second offset and an optional date format, and renders them as a qm:TDelta query
 * element. The constructor folds whole days out of the seconds so the stored seconds stay within
 * one day.
 */
package com.evmefen.eom.query;

//<qm:TDelta days='<terms day>' secs='<terms second>' format='yyyyMMddHHmm'/>
public
class TDeltaMacro extends Macro
{
    /**
     * Seconds in one day, 86400.
     */
    static final int SPH=(24*3600);
    
    protected int days;
    protected int secs;
    protected String format;
    
    public TDeltaMacro(int days,int secs,String format) {
        super("TDelta");
        // Division and remainder truncate toward zero. So days=1, secs=90000 becomes 2 and 3600,
        // and days=1, secs=-90000 becomes 0 and -3600.
        if (secs >= SPH || secs <= -SPH) {
            this.days = days + secs / SPH;
            this.secs = secs % SPH;
        } else {
            this.days = days;
            this.secs = secs;
        }
        this.format = format;
    }

    public int getDays() {
        return days;
    }

    public int getSeconds() {
        return secs;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<qm:");
        sb.append(name);
        sb.append(' ');
        sb.append("days='");
        sb.append(days);
        sb.append("' secs='");
        sb.append(secs);
        if (format != null) {
            sb.append("' format='");
            sb.append(format);
        }
        sb.append("'/>");
        return sb.toString();
    }
}
