/*
 * Holds a lower and upper string bound and renders them as query value text, either as
 * q:LowValue/q:HighValue elements or as a space-separated pair.
 */
package com.evmefen.eom.query;

public class StringRange
{
	String from;
	String to;
	boolean useNewFormat;
	
	public StringRange(String lowerValue,String upperValue,boolean useNewFormat)
	{
		from=lowerValue;
		to=upperValue;
		this.useNewFormat=useNewFormat;
	}
	
	public String getLowerValue() { return from; }
	public String getUpperValue() { return to; }
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// The new format omits a null bound; the old one writes it as '?', so "A" to null gives "A
		// ?".
		if (useNewFormat)
		{
			if (from!=null)
			{
				sb.append("<q:LowValue>");
				sb.append(from);
				sb.append("</q:LowValue>");
			}
			if (to!=null)
			{
				sb.append("<q:HighValue>");
				sb.append(to);
				sb.append("</q:HighValue>");
			}
		}
		else
		{
			if (from!=null) sb.append(from); else sb.append('?');
			sb.append(' ');
			if (to!=null) sb.append(to); else sb.append('?');
		}
		return sb.toString();
	}
}
