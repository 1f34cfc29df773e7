/*
 * Date-time macro named by one of the four constants below. It renders itself as a self-closing qm
 * element with an optional format attribute.
 */
package com.evmefen.eom.query;

public class MaxMinDateTime extends Macro
{
	public static final String MAXDT_NAME = "MaxDateTime";
	public static final String MINDT_NAME = "MinDateTime";
	public static final String TMAXDT_NAME = "TMaxDateTime";
	public static final String TMINDT_NAME = "TMinDateTime";

	protected String format;

	public MaxMinDateTime(String name, String format)
	{
		super(name);
		this.format = format;
	}

	/**
	 * Example: name "MaxDateTime" with format "yyyy" gives <qm:MaxDateTime format='yyyy'/>. A null
	 * format omits the attribute, giving <qm:MaxDateTime/>.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<qm:");
		sb.append(name);
		if (format != null) {
			sb.append(" format='");
			sb.append(format);
			sb.append('\'');
		}
		sb.append("/>");

		return sb.toString();
	}
}
