package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
	EOM query serialiser plug-in.
	<BR>
	Converts an internal Query object to a
	serialised XML EOM search query.
*/
public class Serialiser
{
	// log4j debug setting
	final static boolean TRACE = false;
	// log4j log object
	final static Logger log = Logger.getLogger("serialiser");

	// default XML encoding
	public final static String DEFAULT_ENCODING = "UTF-8";

	// EOM Query node types
	
	private final static int T_UNDEFINED         = 0;
	/**
	 * Order matters: types below T_CONTAINER are boolean-like nodes, types above it are section,
	 * segment and everywhere nodes, and the range tests below rely on this.
	 */
	private final static int T_AND               = 1;
	private final static int T_OR                = 2;
	private final static int T_NOT               = 3;
	private final static int T_FOR_TICKET_TYPE   = 4;
	private final static int T_TOGETHER          = 5;
	private final static int T_CONTAINER         = 6;
	private final static int T_SECTION           = 7;
	private final static int T_SEGMENT           = 8;
	private final static int T_EVERYWHERE        = 9;

	// new line string (used only to make output text more readable)
	private static final String NL = "\n";

	// apostrophe char (used only to make code more readable)
	private static final char APOS_CHAR = '\'';
	
	
	
	/**
		Trivial nested class that represents tree nodes.
	*/
	private static class Node
	{
		private int type;			// node type
		private String name;		// node tag
		private String oper;		// segment operator (when NOT null)
		private Object value;		// segment value (when NOT null, or [Container type =FOR-TICKET-TYPE] when expression object)
		private Map atts;			// q:expression XML attributes (example, similarity: [attname,attval]) (when NOT null)
		private Node first;			// first child
		private Node last;			// last child
		private Node next;			// next sibling
		
		/**
			Constructor.
		*/
		Node(int t,String n) { type=t; name=n; }
		
		/**
			Constructor for tree build from expression.
		*/
		Node(QueryExpr expr)
		{
			// A term matches none of these, so type stays T_UNDEFINED until the QueryTerm branch
			// below sets T_SECTION.
			if (expr instanceof AndExpr) type = T_AND;
			else if (expr instanceof OrExpr) type = T_OR;
			else if (expr instanceof NotExpr) type = T_NOT;
			else if (expr instanceof TogetherExpr) type = T_TOGETHER;
			else if (expr instanceof ForTicketTypeExpr) { type = T_FOR_TICKET_TYPE; value = expr; }
			else if (expr instanceof EverywhereExpr) { type = T_EVERYWHERE; value = ((EverywhereExpr)expr).getValue(); }
			
			QueryExpr qe;
			QueryTerm me;
			
			// Covers AND, OR, NOT, FOR-TICKET-TYPE and TOGETHER: each sub-expression becomes a
			// child, in the same order.
			if (type>0 && type<T_CONTAINER)
			{	// Boolean: add expression's sub-expressions
				qe = expr.getFirst();
				while (qe != null) { add(new Node(qe)); qe = qe.next; }
			}
			else if (expr instanceof QueryTerm)
			{
				Node n;
				int j;
				type = T_SECTION;
				me = (QueryTerm) expr;
				name = me.section;
				
				// Each path step becomes a child of the previous one, so the path {"a","b"} gives
				// section / a / b, and oper and value go on the deepest segment b.
				if (me.nodePath.length > 0)
				{
					n = this;
					for (j=0; j<me.nodePath.length; j++)
					{
						n.addChild(new Node(T_SEGMENT,me.nodePath[j]));
						n = n.last;
					}
				}
				else
				{
					// An empty path still gets one unnamed segment, so the operator and value
					// always sit on a segment node.
					addChild(new Node(T_SEGMENT,null));
					n = last;
				}
				
				n.oper = me.oper;
				n.value = me.value;
			}
			
			assert type>0 && type<=T_EVERYWHERE;
		}
		
		/**
			Appends a node as a last child of current node.
		*/
		void addChild(Node n)
		{
			// Cleared so that the appended node always ends the list, even if it came from another
			// list.
			n.next = null;
			if (last != null) { last.next = n; last = n; }
			else { last = n; first = n; }
		}
		
		/**
			Moves children from another node to this node.
			<BR>
			The other node is left with no children.
		*/
		void moveChildrenFrom(Node n)
		{
			if (n.first != null && n.last != null)
			{
				// Splices the whole sibling chain of n after this node's children, with no
				// copying.
				if (last != null) { last.next = n.first; last = n.last; }
				else { first = n.first; last = n.last; }
				n.last = null;
				n.first = null;
			}
		}
		
		/**
			Adds a node as a child to the current node:
			strict method that only builds boolean expressions.
		*/
		void add(Node node)
		{
			addChild(node);
		}

		/**
			Adds a section segment to the current section:
			strict method that only recognises section, segment and value nodes.
		*/
		void addSegments(Node node)
		{
			assert type==T_SECTION && node.type==T_SECTION && name==node.name;
			assert node.first != null;
			Node parent = this;
			Node a,b;
			// Walks down the single-child chain of node while the current parent still has
			// children, descending into the first child segment whose name matches.
			for (b=node.first; b.first!=null && parent.first!=null; b=b.first)
			{	// a contains a linked list of parent children segments: x, y, z...
				a=parent.first;
				while (a != null) { if (a.name == b.name) { parent=a; break; } a=a.next; }
				if (a == null) break;
			}
			// The rest of the chain, from the first step that did not match, hangs under the
			// deepest matching segment.
			parent.addChild(b);
		}
		
		/**
			Reverses lists of children of current node and all children.
		*/
		public void reverseChildren()
		{
			if (first != null)
			{
				// The old first child becomes the new last child; children of every child are
				// reversed too, depth first.
				last = first;
				Node oldnext;
				Node newnext = null;
				Node p = first;
				
				do
				{
					p.reverseChildren();
					oldnext = p.next;
					p.next = newnext;
					newnext = p;
					p = oldnext;
					
				} while (oldnext != null);
				
				first = newnext;
			}
		}
		
		/**
			Merges sibling section/segment nodes with the same name,
			then does the same for all children.
		*/
		public void pack()
		{
			Node lst = null;
			Node n;
			Node n1;
			Node prev;
			
			// for all children
			n = first;
			while (n != null)
			{
				// Tracks the last child that is kept, because merged siblings are unlinked and the
				// old last may be gone.
				lst = n;
				
				// join identical node names
				if (n.first!=null && n.first.name!=null && n.type>T_CONTAINER)
				{
					prev = n;
					n1 = n.next;
					while (n1 != null)
					{	// move children of a same-named sibling into n and unlink the sibling
						if (n1.first!=null && n1.first.name!=null && n1.type>T_CONTAINER && n.name==n1.name)
						{
							n.moveChildrenFrom(n1);
							prev.next=n1.next;
							n1.next=null;
						}
						else prev = n1;
						// Works for both branches: after an unlink, prev is unchanged and its next
						// is the sibling that followed the removed one.
						n1=prev.next;
					}
				}
				n = n.next;
			}
			last=lst;
			
			// for all children
			n = first;
			while (n != null)
			{
				// Merging runs before recursion, so children gathered from several siblings are
				// merged again one level down.
				n.pack();
				n=n.next;
			}
		}
		
		/**
			Root of sub-tree: tries to push down sub-trees
			until only sections are left as immediate children.
		*/
		public Node pushDown()
		{
			Node nxt;
			Node prev = null;
			
			// First pass: boolean children are pushed down first, and the node each returns takes
			// their place in the sibling list.
			for (Node n = first; n!=null;)
			{
				nxt=n.next;
				if (n.type < T_CONTAINER)
				{
					n = n.pushDown();
					n.next = nxt;
					if (prev!=null) prev.next=n; else first=n;
				}
				prev=n; n=nxt;
			}
			last=prev;
			pack();
			
			// swap children boolean expressions with nodes
			prev = null;
			nxt = null; // just to make compiler happy
			// Second pass: each child is swapped with its own single child where allowed, then
			// siblings are merged again.
			for (Node n = first; n!=null; prev=n, n=nxt)
				if (n != null)
				{
					nxt=n.next;
					n=n.swap();
					n.next=nxt;
					if (prev!=null) prev.next=n; else first=n;
				}
			last=prev;
			
			pack();
			// The root may swap too, so the caller must use the returned node instead of this.
			return swap();
		}
		
		/**
			All children nodes must be boolean expressions or leaf terms
			or null; if not, this node must swap with the child, so normal
			nodes thread up the tree, and empty boolean expressions and
			eventually empty sections disappear.
		*/
		public Node swap()
		{	// only a single child is swapped ('first.next==null')
			// Only a boolean node with exactly one section, segment or everywhere child swaps; NOT
			// needs that child to have children; FOR-TICKET-TYPE only while its expression is
			// still held in value.
			if (type<T_CONTAINER && first != null && first.next==null &&
				(first.first!=null || type!=T_NOT) && first.type>T_CONTAINER &&
				(type!=T_FOR_TICKET_TYPE || value!=null))
			{
				// for-ticket-type over a 't' segment: becomes grouping attributes of the segment
				if (type==T_FOR_TICKET_TYPE && value!= null && first!=null && first.type==T_SEGMENT && first.name=="t")
				{
					ForTicketTypeExpr expr = (ForTicketTypeExpr)value;
					// With value cleared, later swap calls leave this node in place.
					value = null; // segment is now handled by this
					first.atts = new HashMap();
					first.atts.put("q:group","YES");
					if (expr.maxIters!=null) first.atts.put("q:maxiters",expr.maxIters);
					if (expr.ticketType!=null) first.atts.put("tp",expr.ticketType);
					return this;
				}
				else
				{
					// The child takes this node's place among the siblings, this node takes over
					// the child's children, and the result becomes the child's only child; for
					// example AND(sec(x)) becomes sec(AND(x)).
					Node swap = first;
					swap.next = next;
					next=null;
					first=swap.first;
					last=swap.last;
					swap.first=swap();
					swap.last=swap.first;
					return swap;
				}
			}
			return this;
		}
		
		/**
			Builds node tree in 'sb' StringBuffer, so user can serialise it to whatever machine encoding.
			<BR>
			Should be called after pushDown().
			<BR>
			<I>Note:</I> should check for empty boolean expressions.
		*/
		void serialise(int indent, int incr, int parentType, String section, StringBuffer sb)
		{
			if (type == T_FOR_TICKET_TYPE)
			{	// for-ticket-type node itself is not written: only its children are
				for (Node n=first;n!=null;n=n.next)
					n.serialise(indent,incr,parentType,section,sb);
				return;
			}
			
			String boolOperstr = null;
			int myincr=incr;
			
			// Passed down to children so that segments know which section they belong to.
			if (type==T_SECTION) section=name;
			
			assert type>=T_AND && type<=T_EVERYWHERE;
			
			if (type == T_OR) { boolOperstr="q:OR"; }
			else if (type == T_NOT) { boolOperstr="q:NOT"; }
			else if (type == T_AND) { boolOperstr="q:AND"; }
			else if (type == T_TOGETHER) { boolOperstr="q:Together"; }
			
			if (type <= T_NOT && boolOperstr==null) myincr=0;
			
			if (boolOperstr != null)
			{
				for (int j=0; j<indent; j++) sb.append(' ');
				sb.append(NL);
				sb.append('<'); sb.append(boolOperstr); sb.append('>');
			}
			
			String pre=null;
			String op;
			
			if (type==T_SECTION || type==T_SEGMENT || type==T_EVERYWHERE)
			{
				// Sections get the "se:" prefix and an empty default namespace, except ObjectInfo,
				// tl and Loid.
				if (type == T_SECTION && name!="ObjectInfo" && name!="tl" && name!="Loid") pre="se:";
				
				// Segments inside a Loid section write no tags of their own; the closing tag is
				// skipped the same way below.
				if ((type==T_SECTION || section!="Loid") && name!=null)
				{
					sb.append(NL);
					sb.append('<');
					if (pre!=null) sb.append(pre);
					if (name!=null) sb.append(name); else sb.append("se:DocRoot");
					if (pre!=null) sb.append(" xmlns=''");
					op=oper;
					// A section whose first child is the unnamed segment shows that segment's
					// operator on the section tag.
					if (type==T_SECTION && first!=null && first.name==null && op==null && first.oper!=null)
					{
						op=first.oper;
					}
					if (op != null)
					{
						sb.append(" q:op='");
						sb.append(op);
						sb.append(APOS_CHAR);
					}
					
					Set entrySet;
					if (atts!=null && (entrySet=atts.entrySet())!=null)
					{
						Iterator it = entrySet.iterator();
						while (it.hasNext())
						{
							Map.Entry kv = (Map.Entry)it.next();
							String key = (String)kv.getKey();
							String v = (String)kv.getValue();
							sb.append(' ');
							sb.append(key);
							sb.append("='");
							Xml.appendXmlAttributeValue(sb,v,APOS_CHAR);
							sb.append(APOS_CHAR);
						}
					}
					sb.append('>');
				}
				else if (type==T_EVERYWHERE)
				{
					sb.append(NL);
					sb.append("<q:Everywhere>");
				}
			}
			
			// A value is written only by a leaf segment or everywhere node, or by one whose
			// children are boolean nodes.
			if ((type==T_SEGMENT || type==T_EVERYWHERE) && (first==null || first.type<=T_NOT) && value!=null) appendValue(sb);

			// An unnamed segment writes neither children nor a closing tag; its value was written
			// above.
			if (type!=T_SEGMENT || name!=null)
			{
				for (Node n = first; n!=null; n = n.next)
					n.serialise(indent+myincr,incr,type,section,sb);
				
				if (type==T_SECTION || (type==T_SEGMENT && section!="Loid"))
				{
					sb.append('<'); sb.append('/');
					
					if (pre!=null) sb.append(pre);
					if (name!=null) sb.append(name); else sb.append("se:DocRoot");
					sb.append('>');
				}
				else if (type==T_EVERYWHERE) sb.append("</q:Everywhere>");
			}
			if (boolOperstr != null)
			{
				sb.append('<'); sb.append('/'); sb.append(boolOperstr); sb.append('>');
			}
		}
		
		void appendValue(StringBuffer sb)
		{
			String s = value.toString();
			// Macro and DateRange text is appended as it is; every other value is escaped as XML
			// text.
			if (value instanceof Macro || value instanceof DateRange)
				sb.append(s);
			else
				Xml.appendXmlText(sb,s);
		}

		/**
			Simple debug facility that lists tree data/
			<BR>
			Good to display various intermediate trees.
		*/
		void trace(int indent, int incr, StringBuffer sb)
		{
			for (int j=0; j<indent; j++) sb.append(' ');
			if (type == T_AND) sb.append("AND");
			else if (type == T_OR) sb.append("OR");
			else if (type == T_NOT) sb.append("NOT");
			else if (type == T_TOGETHER) sb.append("TOGETHER");
			else if (type == T_FOR_TICKET_TYPE) sb.append("FOR-TICKET-TYPE");
			else if (type == T_SECTION) { sb.append(name); sb.append(':'); }
			else if (type == T_SEGMENT)
			{
				sb.append('/'); sb.append(name);
				if (first==null)
				{
					sb.append(' ');
					sb.append(oper);
					sb.append(' ');
					sb.append(value);
				}
			}
			else { assert false; }
			sb.append(NL);
			
			indent += incr;
			for (Node n = first; n!=null; n = n.next)
				n.trace(indent,incr,sb);
		}
	}
	
	
	
	Query query;
	
	/**
		Query serialiser constructor.
	*/
	public Serialiser(Query query) { this.query=query; }
	
	/**
		Serialises query to XML string.
		<BR>
		Uses default encoding
	*/
	public String serialise()
	{
		return serialise(null);
	}
	
	/**
		Serialises query to XML string.
		<BR>
		Encoding is ignored and forced to be <I>UTF-8</I>.
	*/
	public String serialise(String encoding)
	{
		Node booleanNode;
		Node newBooleanNode;
	
		encoding = "UTF-8";
	
		// Nothing to write gives null; in version 0 syntax, similarity and where paths alone do
		// not count.
		if (query.booleanQueryExpr==null && query.whenQueryExpr==null &&
		 (query.syntaxVersion==0 || (query.similarity==null && query.wherePaths==null)))
			return null;
		
		booleanNode = null;

		if (query.booleanQueryExpr != null)
		{
			booleanNode = new Node(query.booleanQueryExpr);
			booleanNode = booleanNode.pushDown();
		}
		
	   	StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version='1.0' encoding='");
		sb.append(encoding);
		sb.append("'?>\n<");
		// Version 0 uses the EOMQuery root, later versions use EOMSearch with a q:Query wrapper.
		if (query.syntaxVersion==0) sb.append("EOMQuery"); else sb.append("EOMSearch");
		sb.append(NL+"xmlns='http://EvmeFen.com/EOM/SearchEngine'"+NL+"xmlns:se='http://EvmeFen.com/EOM/SearchEngine'"+NL+"xmlns:q='http://EvmeFen.com/EOM/SearchEngine/query'"+
		          NL+"xmlns:qm='http://EvmeFen.com/EOM/SearchEngine/query/macro'"+NL+"xmlns:qa='http://EvmeFen.com/EOM/SearchEngine/query/alias'"+
				  NL+"xmlns:qui='http://EvmeFen.com/EOM/SearchEngine/query/UI'"+NL+">");
				  
		if (query.syntaxVersion > 0)
		{
			sb.append(NL+"<q:Query");
			if (query.name != null)
			{
				sb.append(" name="); sb.append(APOS_CHAR);
				Xml.appendXmlAttributeValue(sb,query.name,APOS_CHAR); sb.append(APOS_CHAR);
			}
			if (query.type != null)
			{
				sb.append(" type="); sb.append(APOS_CHAR);
				Xml.appendXmlAttributeValue(sb,query.type,APOS_CHAR); sb.append(APOS_CHAR);
			}
			sb.append(">");
		}
				
		if (query.syntaxVersion==0)
		{
			// Version 0 writes Properties inline; later versions leave it to the properties
			// object.
			if ((query.booleanQueryExpr != null && query.booleanQueryExpr.hasSimilarity()) || query.properties != null)
			{
				sb.append(NL+"<q:"+"Properties");
				if (query.booleanQueryExpr != null && query.booleanQueryExpr.hasSimilarity())
				{
					sb.append(" q:"+"similarity"+"='true'");
				}
				if (query.properties != null && query.properties.maxResultItems>0)
				{
					sb.append(" q:"+"maxResultItems"+"='"+query.properties.maxResultItems+APOS_CHAR);
				}
				if (query.properties != null && query.properties.indexNames != null)
				{
					sb.append(">\n");
					int n=query.properties.indexNames.length;
					for (int j=0; j<n; j++)
					{
						sb.append(" <q:"+"index"+" "+"name"+"='");
						// A null or empty index name is still written, as name=''.
						if (query.properties.indexNames[j]!=null && query.properties.indexNames[j].length()>0)
							sb.append(query.properties.indexNames[j]);
						sb.append("'/>\n");
					}
					sb.append("</q:"+"Properties"+">");
				}
				else
				{
					sb.append("/>");
				}
			}
		}
		else if (query.properties != null)
		{
			query.properties.serialise(sb,query.booleanQueryExpr != null ? query.booleanQueryExpr.hasSimilarity() : false);
		}
		
		if (booleanNode != null)
		{
			if (query.syntaxVersion > 0)
				sb.append("\n<q:").append("Boolean").append('>');
			// The top node is serialised as if under an AND, outside any section.
			booleanNode.serialise(1,1,T_AND,"",sb);
			if (query.syntaxVersion > 0)
				sb.append("</q:").append("Boolean").append('>');
		}
		
		if (query.whenQueryExpr != null)
		{
			newBooleanNode = new Node(query.whenQueryExpr);
			newBooleanNode = newBooleanNode.pushDown();
		
			if (newBooleanNode != null)
			{
				sb.append("\n<q:").append("When").append('>');
				newBooleanNode.serialise(1,1,T_AND,"",sb);
				sb.append("</q:").append("When").append('>');
			}
		}
		
		if (query.syntaxVersion > 0)
		{
			if (query.wherePaths != null)
			{
				sb.append("\n<q:").append("Where");
				if (query.checkExistence != null)
				{
					sb.append(" check_existence='");
					sb.append(query.checkExistence).append(APOS_CHAR);
				}
				sb.append(">");
				for (int j=0; j<query.wherePaths.length; j++)
				{
					query.wherePaths[j].serialise(sb);
				}
				sb.append("</q:").append("Where").append('>');
			}
			
			if (query.similarity != null)
				query.similarity.serialise(sb);
		}
		
		if (query.queryUI != null)
			query.queryUI.serialise(sb,"qui");
		
		if (query.syntaxVersion > 0)
		{
			sb.append("</q:Query>\n");
		}
			
		sb.append("</");
		if (query.syntaxVersion==0) sb.append("EOMQuery"); else sb.append("EOMSearch");
		sb.append(">\n");
		
		String s = sb.toString();
		
		// Converting to $encoding fails when $encoding is not found.
		// Thus in this case, it's better to return the Java natural encoding
		String s1 = s;
		try {
			// Each char of the result holds one byte of the UTF-8 encoding: 'é' (U+00E9) becomes
			// the two chars 0xC3 0xA9.
			s1 = new String(s.getBytes(encoding),"ISO-8859-1");
		}
		catch (Exception ex) { log.error("query serialise: "+ex); }
		
		return s1;
	}
	
	/**
	 * Debug aid that writes a node tree to the log, indented by two spaces per level.
	 */
	void logNodes(Node n)
	{
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		n.trace(2,2,sb);
		log.debug(sb.toString());
	}
}
