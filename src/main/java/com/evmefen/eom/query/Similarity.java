package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

/**
	Stores information about EOM query Similarity nodes.
*/
public class Similarity
{
	/**
		Type of similarity: 'text' (also when null) or anything else for LOID.
	*/
	public String type;
	/**
		Similarity text/LOID source.
	*/
	public String[] items;
	
	/**
		Constructor.
	*/
	public Similarity(String type) { this.type = type; }
	
	/**
		Adds new similarity input item.
	*/
	public void addItem(String item)
	{
		// The array grows by exactly one slot per call, so items.length is always the number of
		// items added.
		if (items == null) items = new String[1];
		else
		{
			String[] a = new String[items.length+1];
			System.arraycopy(items,0,a,0,items.length);
			items = a;
		}
		items[items.length-1] = item;
	}
	
	/**
		Appends an XML serialised representation of this object.
	*/
	StringBuffer serialise(StringBuffer sb)
	{
		int n,j;
		// A null type or "text" in any case gives TEXT; any other value gives LOID.
		boolean isText = (type == null || type.equalsIgnoreCase("text"));
		String pre;
		
		if (isText)
				pre = "<q:Text value='";
		else	pre = "<q:Loid value='";
		
		sb.append("<q:Similarity type='");
		if (isText) sb.append("TEXT'>\n"); else sb.append("LOID'>\n");
		// With no items the element is written empty.
		if (items != null)
		{
			n=items.length;
			for (j=0;j<n;j++)
			{
				sb.append(pre);
				Xml.appendXmlAttributeValue(sb,items[j],'\'');
				sb.append("'/>\n");
			}
		}
		sb.append("</q:Similarity>\n");
		return sb;
	}
}
