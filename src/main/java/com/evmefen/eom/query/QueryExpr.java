/*
 * Base of query expression trees. Siblings chain through next, and containers expose their first
 * child through getFirst, so a walk takes the first child and then follows next. hasSimilarity
 * searches the whole tree this way.
 */
package com.evmefen.eom.query;

import org.apache.log4j.Logger;

public abstract class QueryExpr
{
	static final Logger log = Logger.getLogger("qe");

	QueryExpr next;

	public QueryExpr getNext()				{ return next; }
	public QueryExpr getFirst()				{ return null; }
	public boolean isContainerExpr()		{ return false; }
	public abstract boolean isEmpty();
	public boolean isRedundant()			{ return false; }
	public abstract void prune();

	/**
	 * True if this term, or any term below it, is an ObjectInfo loid term with the SIM operator.
	 * The strings are compared with ==, so a term matches only if it holds the very constant
	 * instances from Query, not equal copies.
	 */
	public boolean hasSimilarity()
	{
		QueryExpr qe;
		QueryTerm t;
		if ((qe=getFirst()) != null) {
			// Walks the direct children through next; the recursive call covers deeper levels.
			do {
				if (qe.hasSimilarity()) return true;
			} while((qe=qe.next) != null);
		} else if ((this instanceof QueryTerm) &&
			(t=(QueryTerm)this).section!=null && t.section==Query.SECTION_OBJECT_INFO &&
			t.nodePath!=null && t.nodePath.length==1 && t.nodePath[0]==Query.OI_LOID &&
			t.oper!=null && t.oper==Query.OP_SIM) {
			return true;
		}
		return false;
	}

	void reverseChildren()
	{
		// reverseChildren is only meaningful for the ContainerExpr class
	}

	void trace(int indent, int incr, StringBuffer sb)
	{
		// Default trace: indents by indent spaces and writes a placeholder line; incr is not used
		// here.
		for (int j=0; j<indent; j++) sb.append(' ');
		sb.append("QueryExpr ?\n");
	}
}
