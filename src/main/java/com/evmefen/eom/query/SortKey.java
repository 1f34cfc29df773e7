package com.evmefen.eom.query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
	Struct that allows specification of a single index sort key.
*/
public class SortKey
{
	/**
		Date metadata format: 'yyyyMMddHHmmss', with time zone = UTC. 
	*/
	final static String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
	
	/**
		XPath-compatible metadata field path.
	*/
	public String metadataNode;
	/**
		Key type: currently: 's'tring (default), 'i'nteger, 'l'ong, 'd'ate
		<BR>
		All above are signed.
	*/
	public char type;
	/**
		Ascending order (true: default; false: descending).
	*/
	public boolean ascending = true;
	/**
		Case sensitive (false: default; true: case sensitive).
	*/
	public boolean caseSensitive;
	
	/**
		Default constructor.
	*/
	public SortKey()
	{
	}
	
	/**
		Constructor.
		<BR>
		Format: GUID metadata field path.
		<BR>
		Sort order is ascending and alphabetic.
	*/
	public SortKey(String keySelector)
	{
		metadataNode = keySelector;
		type = 's';
	}
	
	/**
		Constructor.
		<BR>
		Format: GUID metadata field path.
		<BR>
		Sort order is ascending.
	*/
	public SortKey(String keySelector,char type)
	{
		metadataNode = keySelector;
		this.type = type;
	}
	
	/**
		Constructor.
		<BR>
		Format: GUID metadata field path.
	*/
	public SortKey(String keySelector,char type,boolean ascending)
	{
		metadataNode = keySelector;
		this.type = type;
		this.ascending = ascending;
	}
	
	/**
		Constructor.
		<BR>
		Format: GUID metadata field path.
		<BR>
		<I>caseSensitive</I> is only applied to strings.
	*/
	public SortKey(String keySelector,char type,boolean ascending,boolean caseSensitive)
	{
		metadataNode = keySelector;
		this.type = type;
		this.ascending = ascending;
		this.caseSensitive = caseSensitive;
	}
	
	/**
		Sets value type from supplied character
		<BR>
		Only 'd', 'i' and 'n' (as 'i') are recognised; the rest default to 'string'.
	*/
	void setType(String s)
	{
		char c='s';
		// Only the first character counts, in any case; null or empty gives 's'.
		if (s!=null&&s.length()>0) c=Character.toLowerCase(s.charAt(0));
		switch (c)
		{
			// 'l' is not recognised here and becomes 's', although the constructors accept it.
			case 'd': type=c; break;
			case 'i': case 'n': type='i'; break;
			default: type='s';
		}
	}
	
	/**
		Returns a 'Comparable' object created from a string,
		according to the key type.
	*/
	Comparable getComparable(String s)
	{
		// Null or empty input gives "" whatever the key type.
		if (s != null && s.length()>0)
		{
			switch (type)
			{
				case 'd':
				{	// s must be in 'yyyyMMddHHmmss' format (Java allows extra text: not used)
					try {
						// Exactly 14 characters are read as yyyyMMddHHmmss in UTC; any other
						// length is read as hexadecimal milliseconds.
						if (s.length()==14)
						{
							SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
							df.setTimeZone(TimeZone.getTimeZone("UTC"));
							return df.parse(s); // Date (Comparable)
						}
						else
						{	// otherwise a hexadecimal millisecond value, after leading blanks
							long v = 0;
							char[] chars = s.toCharArray();
							int j;
							char ch;
							
							// Reading skips leading spaces and stops at the first non-hex
							// character, so "  1F" gives 31 ms; more than 16 digits shift the high
							// bits out.
							for (j=0;j<chars.length && chars[j]==' ';j++);
							
							v = 0;
							for (;j<chars.length;j++)
							{
								ch = chars[j];
								int d;
								if (ch>='0'&&ch<='9') d=ch-'0';
								else if (ch>='A'&&ch<='F') d=10+(ch-'A');
								else if (ch>='a'&&ch<='f') d=10+(ch-'a');
								else break;
								v=(v<<4)|d;
							}
							
							return new Date(v);
						}
					}
					catch (Exception ex) { return new Date(0); }
				}
				case 'i':
				{
					// Text that does not parse gives 0, so it sorts with real zeros.
					try { return new Integer(s); } catch (Exception ex) { return new Integer(0); }
				}
				case 'l':
				{
					try { return new Long(s); } catch (Exception ex) { return new Long(0); }
				}
				case 's': break;
			}
			// Only string keys reach here, since the numeric and date cases always return; case is
			// folded unless caseSensitive is set.
			if (!caseSensitive) s = s.toLowerCase();
		}
		else s = "";
		return s;
	}
	
	/**
		Return true if string type.
	*/
	boolean typeIsString() { return (type=='s'); }
	
	/**
		Convenience: returns current type name as string. 
	*/
	String getTypeString()
	{
		switch (type)
		{
			case 'i': return "integer";
			case 'l': return "long";
			case 'd': return "date";
			default: return "string";
		}
	}
}
