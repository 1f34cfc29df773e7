/*
 * Node of the selection tree, holding an attribute map, a text body, ordered children and a parent
 * link. serialise recurses through the children, writing a node without a parent as selItem and
 * every other node as selChildItem. Attribute values are escaped, while the data is appended
 * as-is.
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Helper class to represent a node of the selection tree
 */

public class SelItem
{
 Map atts;
 String data;
 List children;
 SelItem parent;
 
 /**
  * Copies SAX attributes keyed by qualified name into the map, which is created on first use;
  * repeated names overwrite earlier values.
  */
 void setAttributes(Attributes saxatts)
 {
		if (atts == null) {
         atts = new HashMap();
  }
     
  int n=saxatts.getLength();
  for (int j=0;j<n;j++)
  {
		String qn = saxatts.getQName(j);
		String v=saxatts.getValue(j);
      
      atts.put(qn,v);
  }
 }
 
 /**
  * A null value removes the attribute; a null name is ignored.
  */
 public void setAttribute(String name,String value)
 {
		if(atts==null)
     atts=new HashMap();

		if (name!=null && value!=null)
			atts.put(name,value);
  else if (name!=null)
   atts.remove(name);
 }
 public String getAttribute(String name)
 {
		if (atts!=null && name!=null)
			return (String)atts.get(name);
  return null;
 }
 
 public String getData()
 {
  return data;
 }
 public void setData(String data)
 {
  this.data=data;
 }
 
 /**
  * Null children are ignored; the list is created only when a real child arrives, so getChildren
  * can return null.
  */
 public void appendChild(SelItem selItem)
 {
  if (selItem!=null && children==null)
   children=new ArrayList();
  if (selItem!=null)
  {
   selItem.parent=this;
   children.add(selItem);
  }
 }
 
 public SelItem getParent()
 {
  return parent;
 }
 
 public List getChildren()
 {
  return children;
 }
 
 StringBuffer serialise(StringBuffer sb,String prefix)
 {
  sb.append('\n');
  sb.append('<');
  if (prefix != null)
   sb.append(prefix).append(':');
  if (parent != null)
   sb.append("selChildItem");
  else
   sb.append("selItem");

  // Attribute order follows HashMap iteration, not the order in which attributes were set.
  if (atts!=null)
  {
   Set entrySet=atts.entrySet();
   if (entrySet != null)
   {
    for (Iterator it = entrySet.iterator(); it.hasNext();)
    {
     Map.Entry kv = (Map.Entry)it.next();
     String key = (String)kv.getKey();
     String v = (String)kv.getValue();

     sb.append(' ');
     sb.append(key);
     sb.append("='");
     Xml.appendXmlAttributeValue(sb,v,'\'');
     sb.append('\'');
    }
   }
  }
  sb.append('>');
  
  // The data is written unescaped, so it must already be valid XML content.
  if (data!=null)
   sb.append(data);
   
  if (children!=null)
  {
   for (Iterator it=children.iterator();it.hasNext();)
   {
    SelItem seli=(SelItem)it.next();
    // The same prefix is passed down, so the whole subtree shares it.
    seli.serialise(sb,prefix);
   }
  }
  sb.append('<');
  sb.append('/');

  if (prefix != null)
   sb.append(prefix).append(':');

  if (parent != null)
   sb.append("selChildItem");
  else
   sb.append("selItem");
  sb.append('>');
  return sb;
 }
}
