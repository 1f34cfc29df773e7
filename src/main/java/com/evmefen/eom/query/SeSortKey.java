/*
 * One result sort key, written as a q:Sort element. It writes nothing when on is null, and for
 * example on "x" without a type it gives "<q:Sort on='x'/>".
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

/**
 * Specification of the order for sorting the results
 */

public class SeSortKey
{
 public String on;
 public String type;

 public SeSortKey(String on,String type)
 {
  this.on=on;
  this.type=type;
 }
 
 StringBuffer serialise(StringBuffer sb)
 {
  if (on !=null)
  {
   sb.append("<q:Sort on='");
   Xml.appendXmlAttributeValue(sb, on, '\'');
   if (type!=null)
   {
    sb.append("' type='");
    Xml.appendXmlAttributeValue(sb,type, '\'');
   }
   sb.append("'/>\n");
  }
  return sb;
 }
}
