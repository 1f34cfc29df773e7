package com.evmefen.wa.util;

import com.evmefen.dtx.DtxContentItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses and stores the hyperlinks descriptions specified in a Methode EDF.dtx.
 */
public class EmDtdExt {

	// True if debug messages must be logged.
	protected static final boolean TRACE = false;

	/**
	 * Log4j log.
	 */
	final static Logger log = Logger.getLogger("emdtdext");
	
	/** The qualified names of the SAX2 XMLReader class used to parse the edf.dtx description. */
	final static String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
	
	/** Table mapping hyperlink element identifier to the information specified for the hyperlink. */
	HashMap hyperlinkTypes = new HashMap();
	
	/** List of container names pushed by the emDtdExt parsing. */
	private Set<String> containerNames;
	
	/**
	 * Set only when the root element closes. It stays null if parsing stops earlier.
	 */
	private DtxContentItem[] contentItems;

	/** The path where the edf.dtx from which this object has been initialized was stored. */
	String path;
	
	/** The last modified attribute of the MethodeEdf.dtx from which this object has been initialized. */
	long lastModified;
	
	/**
	 * Initialize the object with an edf.dtx. 
	 *
	 * @param	is				the edf.dtx as a input source.
	 * @param	path			the path specified in the Methode protocol for the emdtdext, "" if this object
	 *							is intended to be used as a default for any edf.dtx.
	 * @param	lastModified	the last modified attribute of the edf.dtx.
	 * @param	entityResolver	the entity resolver used to resolve entities while parsing.
	 */
	public EmDtdExt(InputSource is, String path, long lastModified, EntityResolver entityResolver) {
		// DtxParser.parse never throws. Errors are logged, and the lookups below return null for
		// anything not collected.
		this.path = path;
		this.lastModified = lastModified;
		DtxParser p = new DtxParser(entityResolver);
		p.parse(is);
	}
	
	/**
	 * Initialize the object with a edf.dtx. 
	 *
	 * @param	is				the edf.dtx stream.
	 * @param	entityResolver	the entity resolver used to resolve entities while parsing.
	 */
	public EmDtdExt(InputSource is, EntityResolver entityResolver) throws Exception {
		// Uses a null path and a zero last-modified value.
		this(is, null, 0, entityResolver);
	}

	/**
	 * Return an HyperlinkType object given the identification of the hyperlink element it describes.
	 *
	 * @param namespaceURI		the namespace URI for the hyperlink element or null if not relevant.
	 * @param localElementName	the local name for the hyperlink element.
	 * @return HyperlinkType 	the hyperlink type info or null if not found
	 */
	public HyperlinkType getHyperlinkType(String namespaceURI, String localElementName) {
		// Builds the key as "{namespace}local", the same form DtxParser gives elementName. For
		// example, "urn:x" and "img" give "{urn:x}img". A null namespace gives "{}img", so it
		// finds the same entry as an empty namespace.
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		if (namespaceURI != null)
			sb.append(namespaceURI);
		sb.append('}');
		sb.append(localElementName);
		return (HyperlinkType)hyperlinkTypes.get(sb.toString());
	}

	/**
	 * Return the URI attribute name for the specified node or null if
	 * the element hasn't been defined in the edf.dtx.
	 *
	 * @param namespaceURI		the namespace URI for the hyperlink element or null if not relevant.
	 * @param localElementName	the local name for the hyperlink element.
	 * @return String     The name of the URI attribute for the specified
	 *                    node or null.
	 */
	public String getAttributeName(String namespaceURI, String localElementName) {
		return getAttributeName(namespaceURI, localElementName, null);
	}

	/**
	 * Return the URI attribute name for the specified node or null if
	 * the element hasn't been defined in the edf.dtx.
	 *
	 * @param namespaceURI		the namespace URI for the hyperlink element or null if not relevant.
	 * @param localElementName	the local name for the hyperlink element.
	 * @param channelType		the channelType as defined by the WEM geometry (e.g. xhtml).
	 * @return					The name of the URI attribute for the specified
	 *          				node if fit in the specified channelType or null.
	 */
	public String getAttributeName(String namespaceURI, String localElementName, String channelType) {
		// Matches when no channel is requested or none is declared. Otherwise it matches when the
		// declared channel contains channelType as a substring, so a declared "xhtml" also matches
		// "html".
		HyperlinkType ht = getHyperlinkType(namespaceURI, localElementName);
		if (ht != null)
			return (channelType == null || ht.getChannel() == null || ht.getChannel().indexOf(channelType) >= 0) ? ht.getUriAttributeName() : null;
		return null;
	}

	/**
	 * The SAX handler to parse the edf.dtx. Use quick and dirty logic since the description
	 * is simple, very structured and under our control.
	 */
	class DtxParser extends DefaultHandler {
		
		/** The entity resolver. */
		EntityResolver entityResolver;
	
		/** The state machine state. */
		int st = 0;
		
		/** The buffer for character events. */
		StringBuffer sb = new StringBuffer();
		
		/** State variable: TRUE if between start and end of specialElements section. */
		boolean inSpecialElements;
		
		/** State variable: TRUE if between start and end of a namespace definition. */
		boolean inNamespace;
		
		/** State variable: TRUE if between start and end of the contentItems list section. */
		boolean inContentItems;

		/**TRUE if it has started the containerElements section */
		private boolean inContainerElements;
		
		/** The hyperlink information being collected while parsing. */
		HyperlinkTypeImpl hyperlinkTypeImpl;
		
		/** The DtxContentItem being collected while parsing. */
		DtxContentItem contentItem;

		/** List of DtxContentItem being collected while parsing. */
		List contentItemsList = new ArrayList();
		
		/** The prefix being read in the current namespace definition. */
		String prefix;

		/** The uri being read in the current namespace definition. */
		String uri;

		/** The map of prefixes defined in the edf.dtx file. There is always wired the xhtml prefix. */
		HashMap prefixToURI = new HashMap();
		
		/** If the SAX parser supports interned strings the L/Q name arguments are assumed to be already interned. */
		boolean saxInterned;
		
		public DtxParser(EntityResolver entityResolver) {
			// Registered before parsing. A namespace definition with prefix "html" in the file
			// replaces it, because put overwrites.
			prefixToURI.put("html", "http://www.w3.org/Profiles/XHTML-transitional");
			this.entityResolver = entityResolver;
		}
		
		/**
		 * Parse the edf.dtx.
		 *
		 * @param is The edf.dtx stream.
		 */
		void parse(InputSource is) {
			try {
				// The Xerces parser must be on the classpath. If it is missing, the exception is
				// logged and the object stays empty.
				XMLReader xr = (XMLReader)Class.forName(SAX_PARSER_CLASS).newInstance();
				// If the reader rejects this feature, the whole parse is abandoned and the error
				// is only logged.
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);  // don't waste time to load external DTDs
				xr.setContentHandler(this);
				if(entityResolver != null) {
					xr.setEntityResolver(entityResolver);
				}
				try {
					// Interning lets the == comparisons against string literals in the handlers
					// work. If the reader refuses it, the handlers intern the names themselves.
					xr.setFeature("http://xml.org/sax/features/string-interning", true);
					saxInterned = true;
				} catch (Exception ex) {
					saxInterned = false;
				}
				xr.parse(is);
			} catch (Exception ex) {
				log.error("parse: " + ex);
			}
		}
	
		/**
		 * Collect character data.
		 */
		public void characters(char[] ch, int start, int length) {
			// Text accumulates from the last startElement. Only leaf elements such as uriAttr or
			// prefix therefore see just their own text at endElement.
			sb.append(ch, start, length);
		}
		
		/**
		 * Start element handler.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			sb.setLength(0);
			try {
				// Save memory and use interned strings for hashtable comparison.
				if (!saxInterned) {
					// Must come before the == comparisons below, which only hold between interned
					// strings.
					namespaceURI = namespaceURI.intern();
					localName = localName.intern();
				}
				// HyperlinkTypes are specified at second nesting level.
				if (st == 2 && inSpecialElements) {
					hyperlinkTypeImpl = new HyperlinkTypeImpl(localName);
                    // A missing channel attribute leaves channel null, which getAttributeName
                    // treats as fitting every channel.
                    hyperlinkTypeImpl.channel=atts.getValue("channel");
				} else if (st == 2 && inContentItems && localName == "name") {
					// The content type comes from the attribute here. The name is taken from the
					// element text at endElement.
					contentItem = new DtxContentItem(atts.getValue("contentType"));
		        } else if (st == 2 && inContainerElements && localName == "container"){
		        	// A container name can come from this attribute or from the element text at
		        	// endElement. Both are added to the set.
		        	String s = atts.getValue("name");
		        	if(s != null && s.length() > 0) {
		        		if(containerNames == null)
		        			containerNames = new HashSet<String>();
		        		containerNames.add(s);
		        	}
		        	
				} else if (st == 1 && localName == "namespace") {	// Namespaces are specified at first nesting level.
					inNamespace = true;
					prefix = null;
					uri = null;
				} else if (st == 1 && localName == "specialElements") {
					inSpecialElements = true;
				} else if (st == 1 && localName == "contentItems") {
					inContentItems = true;
				} else if (st == 1 && localName == "containerElements") {
					inContainerElements = true;
				}
			} catch (Exception ex) {
				log.error("startElement: ", ex);
			}
			// Incremented even after an exception, so the depth stays in step with endElement.
			st++;
		}
		
		/**
		 * End element handler.
		 */
		public void endElement(String namespaceURI, String localName, String qName) {
			// Decrement first, so st equals the depth the matching startElement saw.
			st--;
			try {
				// Save memory and use interned strings for hashtable comparison.
				if (!saxInterned) {
					namespaceURI = namespaceURI.intern();
					localName = localName.intern();
				}
				// Use st to keep track of subelements of specialElements.
				// 1: end section, 2: special element, 3: aspect of a special element.
				if (st == 2 && inSpecialElements) {
					// An entry is stored only if both elementName and uriAttr were given. A later
					// entry with the same key replaces an earlier one.
					if (hyperlinkTypeImpl != null && hyperlinkTypeImpl.element != null && hyperlinkTypeImpl.uriAttr != null)
						hyperlinkTypes.put(hyperlinkTypeImpl.element, hyperlinkTypeImpl);
				} else if (st == 3 && inSpecialElements && localName == "uriAttr") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						hyperlinkTypeImpl.uriAttr = s;
					}
				} else if (st == 3 && inSpecialElements && localName == "widthAttr") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						hyperlinkTypeImpl.widthAttr = s;
					}
				} else if (st == 3 && inSpecialElements && localName == "heightAttr") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						hyperlinkTypeImpl.heightAttr = s;
					}
				} else if (st == 3 && inSpecialElements && localName == "elementName") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						int j;
						// The prefix must come from a namespace section that closed earlier in the
						// file. An unknown prefix maps to the empty namespace: "x:img" gives
						// "{}img". A leading colon is not a prefix, so ":img" gives "{}:img".
						if ((j = s.indexOf(':')) > 0) {
							String uri = (String)prefixToURI.get(s.substring(0, j));
							if (uri == null)
								uri = "";
							String ln = s.substring(j + 1);
							hyperlinkTypeImpl.element = '{' + uri + '}' + ln;
						} else {
							hyperlinkTypeImpl.element = "{}" + s;
						}
					}
				} else if (st == 2 && inNamespace && localName == "prefix") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						prefix = s;
					}
				} else if (st == 2 && inNamespace && localName == "URI") {
					String s;
					if (sb.length() > 0 && (s = sb.toString().trim()).length() > 0) {
						uri = s;
					}
					
				} else if (st == 2 && inContentItems && localName == "name") {
					String s;
					// Each named content item also registers a hyperlink type keyed "{}name" with
					// uri attribute href. It overwrites any special element stored under the same
					// key.
					if ((s = sb.toString().trim()).length() > 0) {
						contentItem.setName(s);
						// Note all specified content items.
						// At the same time create a dummy hyperlink type so those element can be easily converted.
						contentItemsList.add(contentItem);
						HyperlinkTypeImpl hp = new HyperlinkTypeImpl("externalContentItem");
						hp.uriAttr = "href";
						hp.element = "{}" + s;
						hyperlinkTypes.put(hp.element, hp);
					}
				} else if (st == 2 && inContainerElements && localName == "container") {
					String s;
					if ((s = sb.toString().trim()).length() > 0) {
						if(containerNames == null)
		        			containerNames = new HashSet<String>();
						containerNames.add(s);
					}
				} else if (st == 1 && localName == "namespace") {
					inNamespace = false;
					// A namespace lacking either its prefix or its URI is dropped.
					if (prefix != null && uri != null) {
						prefixToURI.put(prefix, uri);
					}
				} else if (st == 1 && localName == "specialElements") {
					inSpecialElements = false;
				} else if (st == 1 && localName == "contentItems") {
					inContentItems = false;
				} else if (st == 1 && localName == "containerElements") {
					inContainerElements = false;
				} else if (st == 0){	// Copy ContentItems on completion.
					// st 0 means the root element has closed.
					contentItemsList.toArray(contentItems = new DtxContentItem[contentItemsList.size()]);
				}
			} catch (Exception ex) {
				log.error("endElement: ", ex);
			}
		}
		
		/**
		 * Entity resolver: always return an empty file.
		 *
		 * @param publicId
		 * @param systemId
		 * @return an empty input source with the given system id
		 */
		public InputSource resolveEntity(String publicId, String systemId) {
			InputSource is = new InputSource(new ByteArrayInputStream(new byte[0]));
			is.setSystemId(systemId);
			return is;
		}
	}

	/**
	 * Returns an empty set rather than null. Callers get the set itself, so their changes affect
	 * this object.
	 */
	public Set<String> getContainerNames(){
		if(containerNames == null)
			containerNames = new HashSet<String>();
		
		return containerNames;
	}

	/**
	 * Null if parsing did not reach the end of the root element.
	 */
	public DtxContentItem[] getContentItems() {
		return contentItems;
	}
	
	/** Returns the list of content item names */
	public Set<String> getContentItemNames() {
		// A new set on every call. It is empty when no content items were parsed.
		Set<String> s = new HashSet<String>();
		if (contentItems != null) {
			for (int i=0; i<contentItems.length; i++)
				s.add(contentItems[i].getName());
		}
		return s;
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}
	
}
