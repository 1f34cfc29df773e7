/*
 * Leaf of the query parse tree: one comparison of a node path within a section against a value.
 * The short constructor fixes the section to "ObjectInfo" with a single-field path, while the
 * other accepts any section and path. A null path becomes an empty array, a null value makes the
 * term empty, and trace writes one indented line per term.
 */
package com.evmefen.eom.query;

/**
 * Query term expression, belonging to the query parse tree.
 */
public class QueryTerm extends QueryExpr
{
 String section; // IDB name
 String nodePath[]; // node path
 String oper; // operator (==,!=,...)
 Object value; // the actual value

 QueryTerm()
 {
 }
 
 public QueryTerm(String objectInfoField,String oper,Object value)
 {
  section = "ObjectInfo"; 

  if (objectInfoField != null) {     
	  this.nodePath=new String[1];
     this.nodePath[0]=objectInfoField.intern();
  } else {
  	// An empty path makes trace print just "/" for the path.
  	this.nodePath = new String[0];
  }
  
  if (oper != null) {
  	this.oper=oper.intern();
  } else
   this.oper = null;

  this.value = value;
 }
 
 /**
  * Constructor for a term on an arbitrary section and node path
  */
 public QueryTerm(String section,String nodePath[],String oper,Object value)
 {
  // Section must be non-null, since it is interned.
  this.section=section.intern();
  if (nodePath!=null)
  {
   // The caller's array is kept, not copied, and its elements are replaced in place by their
   // interned forms.
   this.nodePath=nodePath;
   for (int j=0;j<nodePath.length;j++)
    nodePath[j]=nodePath[j].intern();
  }
  else
   this.nodePath=new String[0];
   
  if (oper!=null)
   this.oper=oper;
   
  this.value=value;
 }
 @Override
 public boolean isEmpty()
 {
  return value==null;
 }
 @Override
 public void prune() {}
 
 @Override
 void trace(int indent,int incr,StringBuffer sb)
 {
  for (int j=0;j<indent;j++)
   sb.append(' ');

  sb.append(section);
  sb.append(':');
  sb.append(' ');
  sb.append('/');
  // For example, section "ObjectInfo", path ["path"], a null operator and value "/Temp" trace as
  // "ObjectInfo: /path/ null /Temp".
  for (int j=0;j<nodePath.length;j++)
  {
   sb.append(nodePath[j]);
   sb.append('/');
  }
  sb.append(' ');
  sb.append(oper);
  sb.append(' ');
  sb.append(value);
  sb.append('\n');
 }
public String getSection() {
	return section;
}
public String[] getNodePath() {
	return nodePath;
}
public String getOperator() {
	return oper;
}
public Object getValue() {
	return value;
}
}
