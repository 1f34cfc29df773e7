package com.evmefen.wa.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilities to work with XML Documents using the DOM.
 */
public class Dom {

	protected final static Logger log = Logger.getLogger(Dom.class);
	
	/**
	 * Return the trimmed value of the first child node. An empty string is
	 * returned if the node doesn't have a first child.
	 */
	public static String getTrimmedChildText(Node node) {

		try {
			// Any failure, such as a null node, no first child or a first child whose value is
			// null, gives "". The text is taken from the first child only, so <a>x<b/>y</a> yields
			// "x".
			return node.getFirstChild().getNodeValue().trim();
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Return the string-value of a Node. The string-value of an element node is
	 * the concatenation of the string-values of all text node descendants of
	 * the element node in document order; the string-value of a text node is
	 * the character data of the text node.
	 */
	public static String getStringValue(Node n) {

		if (n == null)
			return ("");

		StringBuffer sb = new StringBuffer();

		int type;

		if ((type = n.getNodeType()) == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE)
			addContent(n, sb);

		else
			return (n.getNodeValue());

		return (sb.toString());
	}

	/**
	 * Append the text and CDATA content of the node and of its descendants to the buffer.
	 */
	protected static void addContent(Node n, StringBuffer sb) {

		int type;

		switch (type = n.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.DOCUMENT_NODE:
			for (n = n.getFirstChild(); n != null; n = n.getNextSibling())
				addContent(n, sb);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			sb.append(n.getNodeValue());
			break;
		// Comments, processing instructions and entity reference nodes add nothing. Since the
		// factory does not expand entity references, their text is left out.
		default:
			break;
		}
	}
	
	/**
	 * Return a new document ( no EntityResolver ) with a copy of the given Element
	 * that preserves the &quot;path&quot; from the root element to the
	 * Element ( so that XPaths would work on the new document in the same way as
	 * on the original document, even if it is a child element )
	 * @param el The given Element
	 * @return A new document that contains the copy of the given Element.
	 */
	public static Document copySubDocument( Element el ) {
		
		Document doc = null;
		Node n, p, ip;
		
		try {
			doc = createDocument();
			
			n = doc.importNode( el, true );
			
			p = el.getParentNode();
			
			// Ancestors are copied shallow, so they keep their attributes but lose their other
			// children. Positional predicates may therefore select differently in the copy. The
			// walk stops at the Document or at a detached root.
			while ( p != null && p.getNodeType() == Node.ELEMENT_NODE ) {
				ip = doc.importNode(p,false);
				ip.appendChild(n);
				n = ip;
				p = p.getParentNode();
			}
			
			doc.appendChild(n);

		}
		catch( Exception ex ) {
			// On failure the returned document may be null or have no root element.
			log.error( "copySubDocument", ex );
		}
		
		return doc;
	}
	
	/**
	 * Return a new org.w3c.dom.Document.
	 * @return a new org.w3c.dom.Document.
	 * @throws Exception
	 */
	public static Document createDocument() throws Exception {

		return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	}

	/**
	 * Evaluate a XPath against a node.
	 * 
	 * @param node
	 *            The node the XPath will be evaluated against.
	 * @param xpath
	 *            The XPath that wil be evaluated.
	 * @return The result of the XPath expression.
	 * @throws Exception
	 */
	public static Object evaluateXPath(Node node, String xpath) throws Exception {

		XPath xp = new DOMXPath(xpath);

		return xp.evaluate(node);
	}

	/**
	 * Evaluate an XPath against a node and return a single node.
	 * 
	 * @param node
	 *            The node the XPath will be evaluated against.
	 * @param xpath
	 *            The XPath that wil be evaluated.
	 * @return The result of the XPath expression.
	 * @throws Exception
	 */
	public static Object selectSingleNode(Node node, String xpath) throws Exception {

		XPath xp = new DOMXPath(xpath);

		return xp.selectSingleNode(node);
	}

	/**
	 * Evaluate an XPath expression and return its string value.
	 * 
	 * @param node
	 *            The Node or Element against which the XPath expression is
	 *            evaluated.
	 * @param xpath
	 *            The XPath expression to be evaluated.
	 * @return The string value of the result of the expression.
	 * @throws Exception
	 */
	public static String evaluateXPathToString(Node node, String xpath) throws Exception {

		XPath xp = new DOMXPath(xpath);

		return xp.stringValueOf(node);
	}

	/**
	 * Set the value of a node.
	 * 
	 * @param doc
	 *            The Document in which to set the node value.
	 * @param xpath
	 *            The XPath of the node to set the value of.
	 * @param value
	 *            The value to set.
	 * @throws Exception
	 */
	public static void setNodeValue(Document doc, String xpath, String value) throws Exception {
		XPath xp;
		Node n, c;

		xp = new DOMXPath(xpath);

		// The expression is evaluated against the root element, not the document, so relative
		// paths start at the root element.
		n = (Node) xp.selectSingleNode(doc.getDocumentElement());

		if (n != null) {

			c = n.getFirstChild();

			// Only a leading text node is replaced; later text and CDATA stay. Setting "z" on
			// <a>x<b/>y</a> gives <a>z<b/>y</a>.
			if (c != null && c.getNodeType() == Node.TEXT_NODE)
				n.removeChild(c);

			n.insertBefore(doc.createTextNode(value), n.getFirstChild());

		}

	}

	/**
	 * Return the first Node with the given name, found by scanning the child
	 * node list of the given parent Node in document order.
	 * 
	 * @param parent
	 *            Parent node
	 * @param name
	 *            Name of the node to be found.
	 * @return First Node with the given name found in the child node list of the given
	 *         parent; null if it is not found.
	 */
	public static Node getNode(Node parent, String name) {
		
		if ( parent == null || name == null )
			return null;

		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n;

		return null;
	}

	/**
	 * Return all Nodes with the given name that are found by scanning the child
	 * node list of the given parent Node in document order.
	 * 
	 * @param parent
	 *            Parent Node.
	 * @param name
	 *            Name of the Nodes to be found.
	 * @return A list with all Nodes found; an empty list if they are not found.
	 */
	public static List<Node> getNodes(Node parent, String name) {
		
		List<Node> l = new ArrayList<Node>();
		
		if ( parent == null || name == null || name.length() <= 0 )
			return l;

		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				l.add(n);

		return l;
	}
	
	/**
	 * Append an element to a parent element. 
	 * @param parent The parent Element.
	 * @param doc The Document that will own the new element
	 * @param elementName The name of the element to append ( to a new appended child text node ).
	 * @param textValue The value of the new added child text.
	 * @return The new created element or null if the parent, the doc or the elementName is null.
	 */
	public static Element addElement( Node parent, Document doc, String elementName, String textValue ) {
		
		Element el;
		
		if ( parent == null || doc == null || elementName == null )
			return null;
		
		// The parent must belong to doc, or the DOM rejects the append.
		parent.appendChild( el = doc.createElement( elementName ) );
		
		if ( textValue != null )
			el.appendChild( doc.createTextNode(textValue) );
		
		return el;
	}

	/**
	 * Create a Document from a String.
	 * 
	 * @param xmlString
	 *            The string containing the XML content.
	 * @return org.w3c.dom.Document The Document containing the parsed XML
	 *         content.
	 * @throws Exception
	 */
	public static Document toDocument(String xmlString) throws Exception {
		// The parser decodes these bytes by the XML declaration, or as UTF-8 if there is none.
		// Non-ASCII text therefore round-trips only when the declaration names ISO-8859-1.
		return parseByteArray(xmlString.getBytes("ISO-8859-1"), null, null );
	}
	
	protected static volatile DocumentBuilderFactory documentBuilderFactory;

	/**
	 * Return the shared namespace-aware factory, created on first use,
	 * that does not load external DTDs or external entities.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		// The factory is fully configured before it is stored in the volatile field. Other threads
		// therefore never see a half-built factory.
		if (documentBuilderFactory == null) 
		{
	        synchronized (Dom.class) 
	        {
	            if (documentBuilderFactory == null)
	            {
	            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            	dbf.setNamespaceAware(true);
	            	// Each feature is set in its own try, so a parser that rejects one feature
	            	// still gets the others. A rejection is only logged.
	            	try { dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); }
	            	catch (Exception ex) { log.error("setFeature: " + ex); }
	            	try { dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); }
	            	catch (Exception ex) { log.error("setFeature: " + ex); }
	            	try { dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); }
	            	catch (Exception ex) { log.error("setFeature: " + ex); }
	            	dbf.setXIncludeAware(false);
	            	dbf.setExpandEntityReferences(false);
	            	documentBuilderFactory = dbf;
	            }
	        }
	    }
	    return documentBuilderFactory;
	}

	/**
	 * Parse a byte array into a Document, optionally using the given system id
	 * and EntityResolver.
	 */
	public static Document parseByteArray( byte[] buf, String systemId, EntityResolver er ) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory dbf = getDocumentBuilderFactory();
		
		// A fresh builder is made per call so that an EntityResolver set here never sticks to a
		// later parse.
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		if ( er != null )
			db.setEntityResolver(er);
		
		// The system id becomes the base for resolving relative references in the input.
		InputSource is = new InputSource( new ByteArrayInputStream(buf) );
		
		if ( systemId != null ) 
			is.setSystemId(systemId);
		
		return db.parse(is);
	}

	/**
	 * Explicitly declare the attribute of type {@link org.w3c.dom.Attr}
	 * of all Elements in a Document as an attribute of type ID.
	 * Multiple calls are ignored.
	 * @param doc The Document to transform.
	 * @param idName The name of the attribute to declare an Id 
	 * @return true if it succeeds; false if it fails. This method may fail if the DOM implementation
	 * 		   doesn't support this feature.
	 */
	public static boolean setIdAttribute( Document doc, String idName ) {
		
		try {
			
			// The flag lives in the document's user data. Any later call returns true without
			// rescanning, even with another idName, and elements added afterwards are not
			// declared.
			if ( doc != null && doc.getUserData("idflag") != null )
				return true;
			
			else if ( doc == null )
				return false;
			// flag that setIdAttribute has been called on this document
			doc.setUserData("idflag", "idflag", null);
						
			Element docel;
			
			if ((docel = doc.getDocumentElement()) != null)
			{
				setIdAttribute( docel, idName );
			}
	
			return true;
		}
		catch( Throwable t ) {
			
			// The flag is already set here, so a later call returns true even though this one
			// failed.
			return false;
		}
	}
	
	/**
	 * Explicitly declare the attribute of type {@link org.w3c.dom.Attr}
	 * of the given Element and of all its child Elements as an attribute of type ID.
	 * 
	 * @param el The Element to transform
	 * @param idName The name of the attribute to declare as Id
	 * @throws Throwable
	 */
	protected static void setIdAttribute( Element el, String idName ) throws Throwable {

		if (el.hasAttribute(idName))
			el.setIdAttribute(idName, true);

		for ( Node n = el.getFirstChild(); n != null; n = n.getNextSibling() )
			if ( n.getNodeType() == Node.ELEMENT_NODE )
				setIdAttribute( ( Element )n, idName );
	}
	
	/**
	 * Add a channel name to a Content Element.<br/>
	 * The Element must be representing a content other the channel and is
	 * not checked.<br/>
	 * If the Element already contains a channel attribute, the given channel name
	 * will be added to it unless it begins with a channel name that is already part of the channels value
	 * (followed by nothing, '/', '-' or '#').
	 * If the Element has no channel attribute the channel name is set as its value.
	 * The channel name is not checked in any way. 
	 */
	public static void addChannel( Element el, String channel ) {
		
		if ( channel == null || channel.length() <= 0 )
			return;
		
		// An absent attribute reads as "", so it takes the same path as an empty one.
		String s = el.getAttribute( "channel" ), c;
		
		if ( s.length() > 0 ) {
			
			String[] sa = s.split("\\s*,\\s*");
			
			for( int n, i = 0; i < sa.length; i++ ) {
				
				c = sa[i];
				
				char ch;
				
				// The new name counts as present when an existing entry is a prefix of it followed
				// by the end, '/', '-' or '#'. With "news,sport", adding "sport/football" changes
				// nothing, and "sports" gives "news,sport,sports". The test only runs one way, so
				// adding "sport" to "sport/football" still appends it.
				if (  channel.startsWith(c) && ( channel.length() == ( n = c.length() ) || ( ( ( ch = channel.charAt(n) ) == '/' || ch == '-' || ch == '#' ) ) ) )
					return; // found
			}
			
			// not found
			s += ',' + channel;
		}
		else
			s = channel;
		
		el.setAttribute( "channel", s );
	}
	
	/**
	 * Add each name of a comma separated list of channels to a Content Element.
	 */
	public static void addChannels( Element el, String channels ) {
		
		if ( channels == null || channels.length() <= 0 )
			return;
		
		// Names go through addChannel one by one. Empty items such as the middle of "a,,b" are
		// skipped, and repeats within the list collapse.
		String[] sa = channels.split("\\s*,\\s*");
		
		for( int i = 0; i < sa.length; i++ ) {
			
			addChannel( el, sa[i] );
		}
	}
	
}
