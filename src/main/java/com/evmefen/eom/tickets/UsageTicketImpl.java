package com.evmefen.eom.tickets;

import com.evmefen.wa.graph.Ll;
import com.evmefen.wa.graph.Ln;
import com.evmefen.wa.graph.Tree;
import com.evmefen.wa.graph.TreeNode;
import com.evmefen.wa.util.Xml;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenException;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;

/**
 * usage ticket implementation.
 * 
 */
public class UsageTicketImpl implements UsageTicket {

	static final Logger log = Logger.getLogger ("ticket");

    /** trace switch. */
    static final boolean TRACE = false;

	int		id;
	String	type;
	String	creator;
	Date	created;

	/**
	 * Root of the ticket content, always named "dt". The factory fills it while parsing. equals,
	 * hashCode and every selector called without a context start here.
	 */
	TreeNode data = new TreeNode (new TicketNode ("dt"));

	/**
	 * package constructor.
	 * 
	 */
	UsageTicketImpl () {}

	/**
	 * package constructor.
	 * 
	 * @param type type definition.
	 */
	UsageTicketImpl (String type) {
		this.type = type;
	}

	/**
	 * hashCode method.
	 * 
	 * @return hashCode.
	 */
	public int hashCode () {
        // Uses the same fields as equals, type and data. id, creator and created take no part, so
        // tickets differing only in those are equal.
        int code = 0;
        if (type != null) {
            code = type.hashCode ();
        }
        return code + data.hashCode ();
	}

	/**
	 * equals method.
	 * 
	 * @param obj object to compare.
	 * @return true if obj is equal to self.
	 */
	public boolean equals (Object obj) {
		if (obj == null || !(obj instanceof UsageTicketImpl)) {
			return false;
		}
		UsageTicketImpl other = (UsageTicketImpl) obj;
		// Null-safe comparison of type: two null types match, one null type does not.
		if (type == null && other.type != null ||
			type != null && other.type == null ||
			type != null && other.type != null && !type.equals (other.type)) {
			return false;
		}
		if (data == null && other.data != null ||
			data != null && other.data == null ||
			data != null && other.data != null && !data.equals (other.data)) {
			return false;
		}
		return true;
	}	//	equals

	/**
	 * getId method.
	 * 
	 * @return id field.
	 */
	public int getId () {
		return id;
	}

	/**
	 * setId method.
	 * 
	 * @param id the id to set.
	 */
	public void setId (int id) {
		this.id = id;
	}

	//
	// interface implementations.
	//

	/**
	 * getType method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#getType()
	 * @return type field.
	 */
	public String getType () {
		return type;
	}

	/**
	 * getCreator method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#getCreator()
	 * @return creator field.
	 */
	public String getCreator () {
		return creator;
	}

	/**
	 * getCreated method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#getCreated()
	 * @return date field.
	 */
	public Date getCreated () {
		return created;
	}

	//
	// xpath support.
	//

	/**
	 * selectSingleNode method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#selectSingleNode(java.lang.String, java.lang.Object)
	 * @param xpathSelector xpath selector.
	 * @param context an already selected ticket node.
	 * @return selected node or null if not found.
	 */
	public Object selectSingleNode (String xpathSelector, Object context) {
		//  start from data node if context is not specified.
		if (context == null) {
			context = data;
		}
		//  cannot search inside a parameters section which is not specified at all.
		if (context != null) {
			try {
				// The expression is compiled on every call. A syntax or evaluation error is logged
				// and gives null, the same result as no match.
				XPath xp = new BaseXPath (xpathSelector, new TicketNavigator ());
				Object node = xp.selectSingleNode (context);
				return node;
			}
			catch (JaxenException ex) {
				log.error ("xpath: " + xpathSelector + '\n' + ex);
				return null;
			}
		}
		return null;
	}	//	selectSingleNode

	/**
	 * selectNodes method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#selectNodes(java.lang.String, java.lang.Object)
	 * @param xpathSelector xpath selector.
	 * @param context an already selected ticket node.
	 * @return Object array of selected nodes (even if 0) or null in case of errors.
	 */
	public Object[] selectNodes (String xpathSelector, Object context) {
		//  start from data node if context is not specified.
		if (context == null) {
			context = data;
		}
		try {
			XPath xp = new BaseXPath (xpathSelector, new TicketNavigator ());
			List nodes = xp.selectNodes (context);
			// No match gives an empty array; null means the expression failed.
			return nodes.toArray ();
		}
		catch (JaxenException ex) {
			log.error ("xpath: " + xpathSelector + '\n' + ex);
			return null;
		}
	}	//	selectNodes

	/**
	 * stringValueOf method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#stringValueOf(java.lang.String, java.lang.Object)
	 * @param xpathSelector xpath selector.
	 * @param context an already selected ticket node.
	 * @return string value of the first selected node.
	 */
	public String stringValueOf (String xpathSelector, Object context) {
		//  start from data node if context is not specified.
		if (context == null) {
			context = data;
		}
		try {
			XPath xp = new BaseXPath (xpathSelector, new TicketNavigator ());
			// An empty selection yields an empty string under XPath rules; null means the
			// expression failed.
			return xp.stringValueOf (context);
		}
		catch (JaxenException ex) {
			log.error ("xpath: " + xpathSelector + '\n' + ex);
			return null;
		}
	}	//	stringValueOf

	//
	// internal methods.
	//

	/**
	 * addValue method.
	 * 
	 * @param node starting ticket node.
	 * @param sb string buffer to add the selected element value to.
	 */
	void addValue (TreeNode node, StringBuffer sb) {
		// Only leaves contribute text. A node with children adds its children's text in order, and
		// its own value is skipped.
		if (node.first != null) {
			TreeNode ln = node.first;
			do {
				addValue (ln, sb);
			}
			while ((ln = ln.next) != null);
		}
		else {
			sb.append (((TicketNode) node.obj).value);
		}
	}

	//
	// XPath related methods.
	//

	/**
	 * getNodeStringValue method.
	 * 
	 * @param o an already selected ticket node.
	 * @return a string value of the ticket node.
	 */
	public String getNodeStringValue (Object o) {
		StringBuffer sb = new StringBuffer ();
		// Element text is the concatenation of all leaf values below it, e.g. a node with leaves
		// "1" and "2" gives "12". Any other object gives an empty string.
		if (o instanceof TreeNode) {
			addValue ((TreeNode) o, sb);
		}
		else if (o instanceof Attribute) {
			return ((Attribute) o).value;
		}
		return sb.toString ();
	}	//	getNodeStringValue

	/**
	 * getNodeName method.
	 * 
	 * @param o an already selected ticket node.
	 * @return xml element name for the given node.
	 */
	public String getNodeName (Object o) {
		if (o instanceof TreeNode) {
			return ((TicketNode) ((TreeNode) o).obj).name;
		}
		else if (o instanceof Attribute) {
			return ((Attribute) o).name;
		}
		return null;
	}	//	getNodeName

	/**
	 * setNodeName method.
	 * 
	 * @param o an already selected ticket node.
	 * @param name the new name to assign to the node (only TreeNode will have effect).
	 */
	public void setNodeName (Object o, String name) {
		// Attributes keep their name; only tree nodes can be renamed.
		if (o instanceof TreeNode) {
			((TicketNode) ((TreeNode) o).obj).name = name;
		}
	}	//	setNodeName

	/**
	 * setNodeStringValue method.
	 * 
	 * @param o an already selected ticket node.
	 * @param value the new value to assign to the node.
	 */
	public void setNodeStringValue (Object o, String value) {
		if (o instanceof TreeNode) {
			((TicketNode) ((TreeNode) o).obj).value = value;
		}
		else if (o instanceof Attribute) {
			((Attribute) o).value = value;
		}
	}	//	setNodeStringValue

	//
	// interface implementations.
	//

	/**
	 * getParentNode method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#getParentNode(java.lang.Object)
	 * @param o already selected node to start from.
	 * @return parent node.
	 */
	public Object getParentNode (Object o) {
		if (o instanceof TreeNode) {
			return ((TreeNode) o).parent;
		}
		return null;
	}	//	getParentNode

	/**
	 * createNode method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#createNode(java.lang.String, java.lang.String)
	 * @param name node name.
	 * @param value node value.
	 * @return created node.
	 */
	public Object createNode (String name, String value) {
		return new TreeNode (new TicketNode (name, value));
	}	//	createNode

	/**
	 * obtainNode method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#obtainNode(java.lang.Object, java.lang.String)
	 * @param node node to start searching.
	 * @param name name of node to obtain.
	 * @return obtained node (either selected or already existing).
	 */
	public Object obtainNode (Object node, String name) {
		if (node == null) {
			node = data;
		}
		Object o;
		// The name is evaluated as an XPath expression. When nothing matches, the same string
		// becomes the element name of the new node, so only a plain child name gives a node that
		// the next call will find.
		if ((o = selectSingleNode (name, node)) == null) {
			o = insertChild (node, createNode (name, null), null);
		}
		return o;
	}	//	obtainNode

	/**
	 * insertChild method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#insertChild(java.lang.Object, java.lang.Object, java.lang.Object)
	 * @param parent parent node.
	 * @param node node to insert.
	 * @param before reference node.
	 * @return inserted node.
	 */
	public Object insertChild (Object parent, Object node, Object before) {
		if (parent == null) {
			parent = data;
		}
		// A node or reference that is not a TreeNode fails the cast. The error is logged and the
		// node is still returned, so the return value does not show that the insert happened.
		try {
			TreeNode loc = (TreeNode) node;
			TreeNode ref = (TreeNode) before;
			// A parent that is not a TreeNode is ignored without any log.
			if (parent instanceof TreeNode) {
				((TreeNode) parent).insertChild (loc, ref);
			}
		}
		catch (Exception ex) {
			log.error ("insertChild: ", ex);
		}
		return node;
	}	//	insertChild

	/**
	 * removeNode method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#removeNode(java.lang.Object)
	 * @param link node to be removed.
	 * @return removed node.
	 */
	public Object removeNode (Object link) {
		if (link instanceof TreeNode) {
			TreeNode loc = (TreeNode) link;
			TreeNode parent;
			// A node without a parent, such as the data root, is returned unchanged.
			if ((parent = loc.parent) != null) {
				parent.removeChild (loc);
			}
		}
		return link;
	}	//	removeNode

	/**
	 * getAttribute method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#getAttribute(java.lang.Object, java.lang.String)
	 * @param node node already selected.
	 * @param attributeName name of the attribute to retrieve.
	 * @return the selected attribute value.
	 */
	public String getAttribute (Object node, String attributeName) {
		TicketNode cn;
		if (node instanceof TreeNode && (cn = (TicketNode) ((TreeNode) node).obj) != null && cn.attributes != null) {
			Ln ln = cn.attributes.first;
			while (ln != null) {
				Attribute att;
				// The first attribute with the given name wins. The result is null when the node
				// has no attributes or none matches.
				if ((att = (Attribute) ln.obj).name.equals (attributeName)) {
					return att.value;
				}
				ln = ln.next;
			}
		}
		return null;
	}	//	getAttribute

	/**
	 * setAttribute method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#setAttribute(java.lang.Object, java.lang.String, java.lang.String)
	 * @param node node already selected.
	 * @param attributeName name of the attribute to set (create or modify) on the node.
	 * @param value value to be set.
	 */
	public void setAttribute (Object node, String attributeName, String value) {
		TicketNode cn = null;
		// An existing attribute is updated in place, so this method never adds a second one with
		// the same name.
		if (node instanceof TreeNode && (cn = (TicketNode) ((TreeNode) node).obj) != null && cn.attributes != null) {
			Ln ln = cn.attributes.first;
			while (ln != null) {
				Attribute att;
				if ((att = (Attribute) ln.obj).name.equals (attributeName)) {
					att.value = value;
					return;
				}
				ln = ln.next;
			}
		}
		// The attribute list is created on first use. Nothing happens when node is not a TreeNode.
		if (cn != null && cn.attributes == null) {
			cn.attributes = new Ll ();
		}
		if (cn != null) {
			cn.attributes.add (new Ln (new Attribute (attributeName, value)));
		}
	}	//	setAttribute

	/**
	 * removeAttribute method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTicket#removeAttribute(java.lang.Object, java.lang.String)
	 * @param node node already selected.
	 * @param attributeName name of the attribute to remove from the node.
	 */
	public void removeAttribute (Object node, String attributeName) {
		TicketNode cn;
		if (node instanceof TreeNode && (cn = (TicketNode) ((TreeNode) node).obj) != null && cn.attributes != null) {
			Ln ln = cn.attributes.first;
			while (ln != null) {
				Attribute att;
				if ((att = (Attribute) ln.obj).name.equals (attributeName)) {
					// Only the first attribute with that name is removed.
					cn.attributes.remove (ln);
					return;
				}
				ln = ln.next;
			}
		}
	}	//	removeAttribute

	/**
	 * getDataXMLString method.
	 *
	 * @return data node content as xml string.
	 */
	public String getDataXMLString () {
		StringBuffer sb = new StringBuffer ();
        appendXml (data, sb, true, 0);
		String value = sb.toString ();
		try {
			// Each char of the result holds one UTF-8 byte, e.g. "é" becomes the two chars "Ã©".
			// The factory's parse turns each char back into one byte, so text in this form passes
			// through it unchanged.
			String s = new String (value.getBytes ("UTF-8"), "ISO-8859-1");
			return s;
		}
		catch (Exception ex) {
			log.error ("getDataXMLString: ", ex);
		}
		// The unconverted text is returned if the conversion throws.
		return value;
	}	//	getDataXMLString

	/**
	 * appendXml method.
	 * 
	 * @param node node to append to the buffer.
	 * @param sb buffer.
     * @param first append a newline before the start tag
     * @param indent current xml indentation level
	 */
    void appendXml (TreeNode node, StringBuffer sb, boolean first, int indent) {
		// A node without a payload is skipped together with its children.
		if (node.obj == null) {
			return;
		}
		String name = ((TicketNode) node.obj).name;
		// A node with a null name writes no tags, but its children or value are still written.
		if (name != null) {
            // first adds the newline that ends the parent's start tag line. Later siblings start
            // after the previous closing tag's newline.
            if (first) {
                sb.append ('\n');
            }
            for (int j = 0; j < indent; j++) {
                sb.append (' ');
            }
    		sb.append ('<');
			sb.append (name);
			Ll attributes = ((TicketNode) node.obj).attributes;
			if (attributes != null) {
				Ln ln = attributes.first;
				while (ln != null) {
					Attribute att;
					// Attributes with a null name or value are left out. The value is escaped by
					// Xml.
					if ((att = (Attribute) ln.obj) != null && att.name != null && att.value != null) {
						sb.append (' ');
						sb.append (att.name);
						sb.append ('=');
						sb.append ('"');
						Xml.appendXmlAttributeValue (sb, att.value);
						sb.append ('"');
					}
					ln = ln.next;
				}
			}
    		sb.append ('>');
		}
		if (node.first != null) {
			TreeNode ln = node.first;
			// Only the first child gets the leading newline. Children are indented two more
			// spaces.
			first = true;
			do {
				appendXml (ln, sb, first, indent + 2);
				first = false;
			}
			while ((ln = ln.next) != null);
		}
		else {
			String value = ((TicketNode) node.obj).value;
			if (value != null) {
    			Xml.appendXmlText (sb, value);
			}
            // A leaf closes on its own line with no indent, so text and tags stay together.
            // Example: dt holding a, which holds b with value 1, gives "\n<dt>\n  <a>\n
            // <b>1</b>\n  </a>\n</dt>\n".
            indent = 0;
		}
		if (name != null) {
            for (int j = 0; j < indent; j++) {
                sb.append (' ');
            }
    		sb.append ('<');
    		sb.append ('/');
    		sb.append (name);
    		sb.append ('>');
            sb.append ('\n');
		}
	}	//	appendXml

	//
	// XPath navigation.
	//

	/**
	 * TicketNavigator class.
	 */
	static class TicketNavigator extends DefaultNavigator {

		/**
		 * iterates over the children of a tree node.
		 * 
		 * @see org.jaxen.Navigator#getChildAxisIterator(java.lang.Object)
		 */
		public Iterator getChildAxisIterator (Object contextNode) throws UnsupportedAxisException {
			return new Tree.ChildAxisIterator (null, contextNode);
		}	//	getChildAxisIterator

		/**
		 * iterates over the parent of a tree node.
		 * 
		 * @see org.jaxen.Navigator#getParentAxisIterator(java.lang.Object)
		 */
		public Iterator getParentAxisIterator (Object contextNode) throws UnsupportedAxisException {
			return new Tree.ParentAxisIterator (null, contextNode);
		}	//	getParentAxisIterator

		/**
		 * getAttributeAxisIterator method.
		 * 
		 * @see org.jaxen.Navigator#getAttributeAxisIterator(java.lang.Object)
		 */
		public Iterator getAttributeAxisIterator (Object contextNode) throws UnsupportedAxisException {
			return new AttributeAxisIterator (contextNode);
		}	//	getAttributeAxisIterator

		/**
		 * getParentNode method.
		 * 
		 * @see org.jaxen.Navigator#getParentNode(java.lang.Object)
		 */
		public Object getParentNode (Object contextNode) throws UnsupportedAxisException {
			if (contextNode instanceof TreeNode) {
				return ((TreeNode) contextNode).parent;
			}
			return null;
		}	//	getParentNode

		/**
		 * No namespace support: element and attribute URIs and prefix lookups all give null.
		 */
		public String getElementNamespaceUri (Object element) {
			return null;
		}

		/**
		 * getElementName method.
		 * 
		 * @see org.jaxen.Navigator#getElementName(java.lang.Object)
		 * @return element name.
		 */
		public String getElementName (Object element) {
			if (element instanceof TreeNode) {
				return ((TicketNode) ((TreeNode) element).obj).name;
			}
			return null;
		}	//	getElementName

		/**
		 * getElementQName method.
		 * 
		 * @see org.jaxen.Navigator#getElementQName(java.lang.Object)
		 * @return the element qualified name.
		 */
		public String getElementQName (Object element) {
			if (element instanceof TreeNode) {
				return ((TicketNode) ((TreeNode) element).obj).name;
			}
			return null;
		}	//	getElementQName

		public String getAttributeNamespaceUri (Object attr) {
			return null;
		}

		/**
		 * getAttributeName method.
		 * 
		 * @see org.jaxen.Navigator#getAttributeName(java.lang.Object)
		 * @return attribute name.
		 */
		public String getAttributeName (Object attr) {
			if (attr instanceof Attribute) {
				return ((Attribute) attr).name;
			}
			return null;
		}	//	getAttributeName

		/**
		 * getAttributeQName method.
		 * 
		 * @see org.jaxen.Navigator#getAttributeQName(java.lang.Object)
		 * @return the attribute qualified name.
		 */
		public String getAttributeQName (Object attr) {
			if (attr instanceof Attribute) {
				return ((Attribute) attr).name;
			}
			return null;
		}	//	getAttributeQName

		/**
		 * isDocument method.
		 * 
		 * @see org.jaxen.Navigator#isDocument(java.lang.Object)
		 * @return always false.
		 */
		public boolean isDocument (Object object) {
			return false;
		}	//	isDocument

		/**
		 * isElement method.
		 * 
		 * @see org.jaxen.Navigator#isElement(java.lang.Object)
		 * @return true if an element of the xml tree.
		 */
		public boolean isElement (Object object) {
			if (object instanceof TreeNode) {
				return true;
			}
			return false;
		}	//	isElement

		/**
		 * isAttribute method.
		 * 
		 * @see org.jaxen.Navigator#isAttribute(java.lang.Object)
		 * @return true if an attribute of the xml tree.
		 */
		public boolean isAttribute (Object object) {
			if (object instanceof Attribute) {
				return true;
			}
			return false;
		}	//	isAttribute

		/**
		 * isNamespace method.
		 * 
		 * @see org.jaxen.Navigator#isNamespace(java.lang.Object)
		 * @return always false.
		 */
		public boolean isNamespace (Object object) {
			return false;
		}	//	isNamespace

		/**
		 * isComment method.
		 * 
		 * @see org.jaxen.Navigator#isComment(java.lang.Object)
		 * @return always false.
		 */
		public boolean isComment (Object object) {
			return false;
		}	//	isComment

		/**
		 * isText method.
		 * 
		 * @see org.jaxen.Navigator#isText(java.lang.Object)
		 * @return true if a text of the element.
		 */
		public boolean isText (Object object) {
			// Only a bare TicketNode counts as text. Elements are TreeNodes, and their own text is
			// read through getElementStringValue.
			if (object instanceof TicketNode) {
				return true;
			}
			return false;
		}	//	isText

		/**
		 * isProcessingInstruction method.
		 * 
		 * @see org.jaxen.Navigator#isProcessingInstruction(java.lang.Object)
		 * @return always false.
		 */
		public boolean isProcessingInstruction (Object object) {
			return false;
		}	//	isProcessingInstruction

		/**
		 * getCommentStringValue method.
		 * 
		 * @see org.jaxen.Navigator#getCommentStringValue(java.lang.Object)
		 * @return always null.
		 */
		public String getCommentStringValue (Object comment) {
			return null;
		}	//	getCommentStringValue

		/**
		 * getElementStringValue method.
		 * 
		 * @see org.jaxen.Navigator#getElementStringValue(java.lang.Object)
		 * @param element node to get the value.
		 * @return element value or null if not an element node.
		 */
		public String getElementStringValue (Object element) {
			if (element instanceof TreeNode) {
				// Returns the node's own value only, unlike getNodeStringValue, which concatenates
				// the leaf values below. A node without a value gives null.
				return ((TicketNode) ((TreeNode) element).obj).value;
			}
			return null;
		}	//	getElementStringValue

		/**
		 * getAttributeStringValue method.
		 * 
		 * @see org.jaxen.Navigator#getAttributeStringValue(java.lang.Object)
		 * @param attr attribute to get the value.
		 * @return attribute value or null if not an attribute node.
		 */
		public String getAttributeStringValue (Object attr) {
			if (attr instanceof Attribute) {
				return ((Attribute) attr).value;
			}
			return null;
		}	//	getAttributeStringValue

		/**
		 * getNamespaceStringValue method.
		 * 
		 * @see org.jaxen.Navigator#getNamespaceStringValue(java.lang.Object)
		 * @return always null.
		 */
		public String getNamespaceStringValue (Object ns) {
			return null;
		}	//	getNamespaceStringValue

		/**
		 * getTextStringValue method.
		 * 
		 * @see org.jaxen.Navigator#getTextStringValue(java.lang.Object)
		 * @param txt text to get the value.
		 * @return text value, or an empty string if not a text node or without value.
		 */
		public String getTextStringValue (Object txt) {
			if (txt instanceof TicketNode) {
				TicketNode val = (TicketNode) txt;
				if (val.value != null) {
					return val.value;
				}
			}
			return "";
		}	//	getTextStringValue

		public String getNamespacePrefix (Object ns) {
			return null;
		}

		public String translateNamespacePrefixToUri (String prefix, Object element) {
			return null;
		}

		public XPath parseXPath (String xpath) {
			// Expressions are compiled with new BaseXPath (expr, navigator) in this package, not
			// through the navigator.
			throw new RuntimeException ("not implemented");
		}

	}	//	TicketNavigator

	/**
	 * AttributeAxisIterator class.
	 */
	public static class AttributeAxisIterator implements Iterator {

		/**
		 * atts stays null when the context has no attributes, which gives an empty iteration. prev
		 * is the last node returned, kept for remove.
		 */
		Ll atts;
		Ln att;
		Ln prev;

		/**
		 * public constructor.
		 * 
		 * @param context selected context node.
		 */
		public AttributeAxisIterator (Object context) {
			if (context instanceof TreeNode) {
				// The node payload must be a TicketNode, or the cast throws.
				atts = ((TicketNode) ((TreeNode) context).obj).attributes;
				if (atts != null) {
					att = atts.first;
				}
			}
		}	//	AttributeAxisIterator

		/**
		 * @see java.util.Iterator#hasNext()
		 * @return true if there is a next element.
		 */
		public boolean hasNext () {
			return att != null;
		}	//	hasNext

		/**
		 * @see java.util.Iterator#next()
		 * @return the next element in the iteration.
		 */
		public Object next () {
			if (att != null) {
				// att moves ahead before returning, so removing prev does not disturb the walk.
				prev = att;
				att = att.next;
				return (Attribute) prev.obj;
			}
			throw new NoSuchElementException ();
		}	//	next

		/**
		 * @see java.util.Iterator#remove()
		 * removes the last element that was returned with the next() method.
		 */
		public void remove () {
			// A second remove without a call to next does nothing instead of throwing.
			if (prev != null) {
				atts.remove (prev);
				prev = null;
			}
		}	//	remove

	}	//	AttributeAxisIterator

}	//	UsageTicketImpl
