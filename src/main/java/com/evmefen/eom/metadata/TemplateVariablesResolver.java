/*
 * Replaces placeholder text in a DOM tree in place: resolveVariables recurses through document and
 * element children and hands each text or CDATA node whose trimmed value starts with '%' to
 * resolveVar. resolveVar recognises the current UTC timestamp, a shifted timestamp, the object's
 * path, a slice of that path and the object's creator, taking path and creator from the
 * EomDbObject and ObjectInfo given to the constructor. Text that matches none of these, or fails
 * to parse, comes back unchanged.
 */
package com.evmefen.eom.metadata;

import EOM.ObjectInfo;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.EomDbObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class TemplateVariablesResolver
{
   // Class constants
   static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

   // Members
   EomDbObject obj;
   ObjectInfo  oi;

  public TemplateVariablesResolver(EomDbObject p_obj,ObjectInfo p_oi){
    obj = p_obj;
    oi = p_oi;
  }
  public void resolveVariables(Node p_node) throws DOMException,PermissionDenied,RepositoryError{
    int nt;
    if(p_node==null)return;
    switch(nt=p_node.getNodeType()){
    case Node.DOCUMENT_NODE:
    case Node.ELEMENT_NODE:
      Node child = p_node.getFirstChild();
      while(child!=null){
        resolveVariables(child);
        child=child.getNextSibling();
      }
      break;
    case Node.CDATA_SECTION_NODE:
    case Node.TEXT_NODE:
      String text = p_node.getNodeValue();
      if(text!=null){
        text = text.trim();
        // The node is rewritten with the trimmed text even when resolveVar returns it unchanged,
        // so surrounding whitespace is lost; a lone "%" is left alone.
        if(text.length()>1 && text.charAt(0)=='%')p_node.setNodeValue(resolveVar(text));
      }
      break;
    }
  }
  protected String resolveVar(String p_text) throws PermissionDenied,RepositoryError{
    if(p_text.equals("%Today") ){
      try{
	      SimpleDateFormat sdf = new SimpleDateFormat(METADATA_DATE_FORMAT);
    	  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
      }catch(Exception ex){}
      return p_text;
    }
    // Each field is exactly two digits and the sign applies to all of them; e.g. "%Today%-01/02"
    // moves back one day and then two months, and "%Today%+10" moves ten days ahead. Fields are
    // applied in the order day, month, year, hour, minute through Calendar.add, so overflow rolls
    // into larger units.
    if(p_text.startsWith("%Today%")){
      // %Today%[+|-]dd[/mm[/yy[ hh[:mm]]]]
      try{
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        char cls[]=p_text.toCharArray();
        int i=7,j=cls.length,n,fact=1;
        if(i<j){
          if(cls[i]=='+')++i;
          else if(cls[i]=='-'){
            ++i; fact=-1;
          }
          if(i+1<j){
            n   =(cls[i++]-'0')*10; 
            n  +=(cls[i++]-'0');
            cal.add(Calendar.DATE,fact*n);
            // The check i+2 < j, made before the separator is consumed, ensures the separator and
            // both digits after it exist.
            if( (((i+2)<j) && (cls[i++]=='/'))){
              n  =(cls[i++]-'0')*10; 
              n  +=(cls[i++]-'0');
              cal.add(Calendar.MONTH,fact*n);
              if( (((i+2)<j) && (cls[i++]=='/'))){
                n   =(cls[i++]-'0')*10; 
                n  +=(cls[i++]-'0');
                cal.add(Calendar.YEAR,fact*n);
                if(i+2<j && cls[i++]==' '){
                  n   =(cls[i++]-'0')*10; 
                  n  +=(cls[i++]-'0');
                  cal.add(Calendar.HOUR_OF_DAY,fact*n);
                  if(i+2<j && cls[i++]==':'){
                    n  =(cls[i++]-'0')*10; 
                    n  +=(cls[i++]-'0');
                    cal.add(Calendar.MINUTE,fact*n); 
                  } 
                }
              }
            }
          }
        }
        SimpleDateFormat sdf = new SimpleDateFormat(METADATA_DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
      }catch(Exception ex){}
      return p_text;
    }
    if( p_text.equals("%ObjectPath")){
      return obj.getPath();
    }
    if( p_text.equals("%ObjectCreator")){
      return oi.creator;
    }
    // %ObjectPath%substr:/,[+|-]from[,[+|-]to]   es. %ObjectPath%substr:/,+1,-1
    if(p_text.startsWith("%ObjectPath%substr:/,")){
      char cls[]=p_text.toCharArray();
      int i=(new String("%ObjectPath%substr:/,")).length(),j=cls.length,n, fromIndex=0,toIndex=0, fact=1;
      // Nothing after the prefix falls through to the end and returns the text unchanged.
      if(i<j){
        int c;
        // A ',' here means no from value, so the slice starts at the beginning; an unsigned first
        // character that is not a digit returns the text unchanged.
        if((c=cls[i++])!=','){
          if(c=='+') c=cls[i++];
          else if(c!='-'){
            if((c<'0') || (c>'9')) return p_text;
          }
          else{
            fact=-1;
            c=cls[i++];
          }
        }
        if((c>='0') && (c<='9')){
          n=c-'0';
          while ((i<j) && ((c=cls[i++])>='0') && (c<='9')) n=n*10+c-'0';
          fromIndex=n*fact;
        }
        if(i<j){
          if(c==',') c=cls[i++];
          // A '%' where the to value would start leaves toIndex 0, which below means the end of
          // the path.
          if(c!='%'){
            fact=1;
            if(c=='+') c=cls[i++];
            else if(c=='-'){
              fact=-1;
              c=cls[i++];
            }
            if((c>='0') && (c<='9')){
              n=c-'0';
              while ((i<j) && ((c=cls[i++])>='0') && (c<='9')) n=n*10+c-'0';
              toIndex=n*fact;
            }
          }
        }
        String[] pph = obj.getPathArray();
        int len = pph.length;
        // Trace for "%ObjectPath%substr:/,+1,-1" with path elements a, b, c, d: from parses as 1
        // and to as -1; positive values are 1-based, so from becomes index 0, and negatives count
        // back from the end, so to becomes 3, giving elements 0 to 2 as "/a/b/c".
        if(fromIndex>0) fromIndex--;
        else if(fromIndex<0) fromIndex=len+fromIndex;
        if(toIndex>0) toIndex--;
        else if(toIndex<0) toIndex=len+toIndex;
        else toIndex=len;
        // An empty or reversed range gives "" instead of the placeholder.
        if(fromIndex<toIndex){
          StringBuffer sb = new StringBuffer();
          for(i=0;i<len;i++){
            if(i>=fromIndex && i< toIndex) {
              sb.append('/');
              sb.append(pph[i]);
            }
          }
          return sb.toString();
        } else {
          return "";
        } 
      }
    } 
    return p_text;
  }
  
}
