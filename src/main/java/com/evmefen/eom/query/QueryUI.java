/*
 * Root of the selection tree, written as a Query_UI element in a fixed namespace. It carries
 * optional domain and version attributes, then an optional AttributesTemplate child, then the
 * top-level selection items. Children appended here have their parent cleared, so they serialise
 * as selItem rather than selChildItem.
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

import java.util.Iterator;

/**
 * Root of the query UI selection tree, serialised as a Query_UI element.
 */
public class QueryUI extends SelItem
{
 String version;
 String domain;
 String metadataTemplateName;

 public String getVersion()
 {
  return version;
 }
 public void setVersion(String version)
 {
  this.version=version;
 }
 public String getDomain()
 {
  return domain;
 }
 public void setDomain(String domain)
 {
  this.domain=domain;
 }
 public String getMetadataTemplateName()
 {
  return metadataTemplateName;
 }
 public void setMetadataTemplateName(String name)
 {
  metadataTemplateName=name;
 }

 @Override
 public void appendChild(SelItem selItem)
 {
  // super sets the parent to this root; clearing it afterwards is what makes SelItem.serialise
  // choose the selItem tag.
  super.appendChild(selItem);
  if (selItem!=null)
   selItem.parent=null;
 }

 @Override
 StringBuffer serialise(StringBuffer sb,String prefix)
 {
  // A root with no fields and no children produces no output at all.
  if (metadataTemplateName!=null || domain!=null || version!=null || children!=null)
  {
   sb.append('\n');
   sb.append('<');
   
   if (prefix != null)
    sb.append(prefix).append(':');
    
   sb.append("Query_UI");

   sb.append(" xmlns='");
   sb.append("http://EvmeFen.com/EOM/SearchEngine/query/UI");
   sb.append('\'');

   if (domain!=null)
   {
    sb.append(' ');
    sb.append("domain");
    sb.append("='");
    Xml.appendXmlAttributeValue(sb,domain,'\'');
    sb.append('\'');
   }
   if (version!=null)
   {
    sb.append(' ');
    sb.append("version");
    sb.append("='");
    Xml.appendXmlAttributeValue(sb,version,'\'');
    sb.append('\'');
   }
   sb.append('>');
   
   if (metadataTemplateName!=null)
   {
    sb.append('<');
    sb.append("AttributesTemplate");
    sb.append(" xmlns='http://EvmeFen.com/EOM/SearchEngine'");
    sb.append(' ');
    sb.append("name");
    sb.append("='");
    Xml.appendXmlText(sb,metadataTemplateName);
    sb.append("'/>");
   }
   
   if (children!=null)
   {
    if (children!=null)
    {
     for (Iterator it=children.iterator();it.hasNext();)
     {
      SelItem seli=(SelItem)it.next();
      
      // Children get a null prefix, so they are unprefixed even when Query_UI itself is prefixed.
      seli.serialise(sb,null);
     }
    }
   }
   sb.append('<');
   sb.append('/');
   
   if (prefix != null)
    sb.append(prefix).append(':');
    
   sb.append("Query_UI");
   sb.append('>');
  }
  return sb;
 }
}
