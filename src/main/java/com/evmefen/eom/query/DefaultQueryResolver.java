/*
 * Resolves placeholders for the query parser. A variable name becomes the current session user's
 * name, and an XPath expression becomes the trimmed text values of the nodes it selects in a
 * metadata DOM. Both lookups return null rather than throwing when their source is missing or
 * fails.
 */
package com.evmefen.eom.query;

import EOM.Session;

import com.evmefen.wa.util.Dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DefaultQueryResolver implements QueryResolver
{
	private static final Logger log = Logger.getLogger("defqr");

	Document meta;
	Session session;

	public DefaultQueryResolver(Document meta, Session session) 
	{
		this.meta = meta;
		this.session = session;
	}

	public String resolveVariable(String variableName)
	{
		// Only the name "myself" is recognised; any other name, or a null session, yields null. An
		// exception from the session call is swallowed and also yields null.
		if (session!=null && variableName.equals("myself")) {
			try { return session.myself().get_name(); }
			catch(Exception ex) { return null; }
		}
		return null;
	}

	public String[] resolveMetadataValues(String xpathExpr)
	{
		if (meta != null) {
			List nodes;
			// An invalid or failing expression is logged and returns null, which callers can tell
			// apart from an empty array meaning no node matched.
			try { nodes = (new DOMXPath(xpathExpr)).selectNodes(meta); }
			catch(Exception ex) {
				log.error("xpathExpr: " + xpathExpr + " : " + ex);
				return null;
			}
			ArrayList al = new ArrayList();
			
			Iterator it = nodes.iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				// Nodes whose trimmed child text is empty are dropped, so three matched nodes with
				// one blank give a two-element array.
				String s = Dom.getTrimmedChildText(node);
				if (s.length() > 0) al.add(s);
			}
			return (String[])al.toArray(new String[al.size()]);
		}

		return null;
	}

}
