/*
 * Collects content items into a map keyed by xpath, each holding a type and an XML reading order.
 * The items come either from a site configuration's contentItems property or from SAX-parsing a
 * configuration document with the inner handler. getXmlOrder then looks an xpath up in that map.
 * On both paths the first item seen for an xpath is kept, and loading adds to whatever the map
 * already holds.
 */
package com.evmefen.siteconfig;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.util.EomDb;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Content items of the site configuration, keyed by xpath.
 */
public class ContentItems {

	private static final Logger log = Logger.getLogger(ContentItems.class);

	/**
	 * Shared by both constructors and the SAX handler, with one entry per xpath.
	 */
	private Map<String, ContentItem> xpmap = new HashMap<String, ContentItem>();
	
	/**
	 * Constructor.
	 */
	public ContentItems() {
	}

	/**
	 * Constructor.
	 */
	public ContentItems(SiteConfigImpl sc) {
		Property prop = sc.getRootProperty();
		if ((prop = prop.getProperty("contentItems")) != null) {
			Property[] items = prop.getProperties("item");
			if (items != null) {
				for (Property p : items) {
					String xp = p.getAttribute("xp");
					if (!xpmap.containsKey(xp))
						xpmap.put(xp, new ContentItem(p.getAttribute("type"), xp, p.getAttribute("xmlOrder")));
				}
			}
		}			
	}
	
	/**
	 * Return the xml order of a content item stored in contentItems (0 if not found).
	 * @param xp content item xpath.
	 */
	public int getXmlOrder(String xp) {
		ContentItem ci;
		if ((ci = xpmap.get(xp)) != null)
			return ci.xmlOrder;
		// Unknown xpaths and items whose xmlOrder was missing or not an integer both give 0, so
		// callers cannot tell these cases apart.
		return 0;
	}

	/**
	 * Load contentItems.
	 * @param path
	 * @param db
	 * @exception Exception on error
	 */
	public void load(String path, EomDb db) throws Exception {
		EomEntityResolver resolver = new EomEntityResolver(db);
		byte[] buf = db.getContentByPath(path);
		if (buf != null && buf.length > 0) {
			InputSource is = new InputSource(new ByteArrayInputStream(buf));
			// The path as system id is what the error handler reports next to the line number.
			is.setSystemId(path);
			load(is, resolver);
		}
		else
    		throw new Exception("siteconfig: no content for: " + path);
	}
	
	/**
	 * Load contentItems.
	 * @param is Inputsource
	 * @param er EntityResolver
	 */
	public void load(InputSource is, EntityResolver er) throws Exception {
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			if (xr != null) {
				ContentH h = new ContentH();
				xr.setContentHandler(h);
				xr.setErrorHandler(h);
				if (er != null)
					xr.setEntityResolver(er);
				// Parsing normally stops early with the SAXException thrown by endElement once
				// contentItems closes. That exception, and a fatal error, land in the empty catch
				// below, so the items already read are kept.
				xr.parse(is);
			}
		}
		catch (SAXException ex) {
			// parsing stopped (end of contentItems or fatal error)
		}
		catch (Exception ex) {
			log.error("load", ex);
		}
	}

	/**
	 * SAX handler reading the item elements of contentItems.
	 */
	class ContentH extends DefaultHandler implements ErrorHandler {

		/** 1: root, 2: contentItems, 3: item. */
		int st;
		boolean incontentitems;

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {			
			try {
				// st is the depth before this element: 0 for the root, 1 for its children, 2 for
				// grandchildren. For example, root, contentItems and item give st values of 0, 1
				// and 2 at their starts.
				if (st == 1) {
					if (localName.equals("contentItems"))
						incontentitems = true;
				}
				else if (st == 2) {
					if (incontentitems) {
						if (localName.equals("item")) {
							ContentItem ci = new ContentItem(atts.getValue("type"), atts.getValue("xp"), atts.getValue("xmlOrder"));
							if (!xpmap.containsKey(ci.xp))
								xpmap.put(ci.xp, ci);
						}
					}
				}				
			}
			catch (Exception ex) {
				log.error("startElement: ", ex);
			}
			// Incremented even when the body above throws, so the decrement in endElement stays
			// matched.
			st++;
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			st--;
			// After the decrement, st is 1 only when a direct child of the root is closing.
			if (st == 1)
				if (localName.equals("contentItems"))
					throw new SAXException("end");
		}

		@Override
		public void warning(SAXParseException ex) throws SAXException {
			// Warnings are written at warn level only when debug logging is on and are dropped
			// otherwise.
			if (log.isDebugEnabled())
				log.warn(ex+ " line: " +ex.getLineNumber()+ " systemId: " +ex.getSystemId());
		}

		@Override
		public void error(SAXParseException ex) throws SAXException {
			// allowing xml parse errors to go on ...
			log.error(ex+ " line: " +ex.getLineNumber()+ " systemId: " +ex.getSystemId());
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			// Turning a fatal error into a SAXException stops the parse, and load treats it
			// silently, the same as the normal end.
			throw new SAXException(ex+ " line: " +ex.getLineNumber()+ " systemId: " +ex.getSystemId());
		}

	}		

}
