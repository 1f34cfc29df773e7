package com.evmefen.wa.util;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Convert intra-EOM and intra-WC hyperlinks as specified by the edf.dtx
 * by using the specified HyperlinkConverter 
 */
public class EmHyperlinksConverter extends SaxFilter {
	// True if debug messages must be logged.
	protected static final boolean TRACE = false;

	protected static final Logger log = Logger.getLogger("EmHyperlinksProcessor");

	/** The base uri. */
	URI baseUri;

	/** The ed.dtx cache. */
	Map cachedEmDtdExt;

	/** The ed.dtx at hand. */
	EmDtdExt emDtdExt;

	/** The hyperlink processor. */
	HyperlinkConverter processor;

	/** The entityResolver to be used to resolve WAML DTDs, etc */
	EntityResolver entityResolver;

	/**
	 * Process the methode hyperlinks.
	 * 
	 * @param inputSource The input.
	 * @param entityResolver The entity resolver used to fetch WAMLs, etc.
	 * @param cachedEmDtdExt The ed.dtx cache.
	 * @param processor The hyperlink processor.
	 * @exception Exception
	 */
	public static byte[] processHyperlinks(InputSource inputSource, EntityResolver entityResolver, Map cachedEmDtdExt,
			HyperlinkConverter processor) throws Exception {
		EmHyperlinksConverter hp = new EmHyperlinksConverter(entityResolver, cachedEmDtdExt, processor);
		return hp.process(inputSource);
	}

	/**
	 * Initialize the Methode hyperlink processor
	 * 
	 * @param entityResolver
	 * @param cachedEmDtdExt
	 * @param processor
	 */
	public EmHyperlinksConverter(EntityResolver entityResolver, Map cachedEmDtdExt, HyperlinkConverter processor) {
		this.entityResolver = entityResolver;
		this.cachedEmDtdExt = cachedEmDtdExt;
		this.processor = processor;
	}
	
	/**
	 * Process the hyperlinks and return the filtered document.
	 * 
	 * @exception Exception
	 */
	public byte[] process(InputSource inputSource) throws Exception {
		// Retrieve the ed.dtx for the top-level.
		if (cachedEmDtdExt != null) {
			// The null key holds the top-level description. The map must therefore accept null
			// keys, as HashMap does.
			emDtdExt = (EmDtdExt) cachedEmDtdExt.get(null);
		} else
			emDtdExt = null;

		// Save the base URI.
		String systemId = inputSource.getSystemId();
		// Without a system id, relative EM-dtdExt references are used unresolved.
		if (systemId != null)
			baseUri = new URI(systemId);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		filter(inputSource, os);
		
		return os.toByteArray();
	}

	/**
	 * Handle embedded processing instructions: If a new DTDExt is found, then save in table
	 * 
	 * @param target
	 * @param data
	 * @exception
	 *                org.xml.sax.SAXException
	 */
	public void processingInstruction(String target, String data) throws SAXException {
		// Forwarded first, so the output keeps the instruction even if loading the description
		// fails.
		super.processingInstruction(target, data);

		// Only interested in the edf.dtx declaration.
		if (target.equals("EM-dtdExt")) {
			try {
				MethodeURL u = new MethodeURL(data);
				if (baseUri != null)
					u = new MethodeURL(u.resolve(baseUri));

				String path = u.getPath();

				// Search in the cache.
				EmDtdExt o = null;
				if (cachedEmDtdExt != null) {
					o = (EmDtdExt) cachedEmDtdExt.get(path);
				}
				if (o == null) {
					o = MethodeHyperlinks.getEmDtxExt(path);
				}

				// Try to fetch if not found and at least the entity
				// resolver is set, then store the loaded edf.dtx.
				InputSource is;
				if (o == null && entityResolver != null && (is = entityResolver.resolveEntity(null, u.toString())) != null) {
					o = MethodeHyperlinks.loadEmDtdExt(path, 0, is, entityResolver);
					if (o != null && cachedEmDtdExt != null) {
						cachedEmDtdExt.put(path, o);
					} else if (o != null)
						MethodeHyperlinks.addEmDtdExt(path, o);
				}
				// If nothing is found, the previously active description keeps applying to the
				// elements that follow.
				if (o != null)
					emDtdExt = o;
			} catch (Exception ex) {
				log.error(ex);
			}
		}
	}

	/**
	 * Process hyperlinks as description by a new edf.dtx.
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @param atts
	 * @exception
	 *                org.xml.sax.SAXException
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		try {
			HyperlinkType ht = null;
			String uriattname = null;
			MethodeURL inputUri = null;
			String urival;

			// Attributes.getValue(String) matches by qualified name. The uriAttr in the edf.dtx
			// must therefore match the attribute as written, including any prefix.
			if (processor != null && emDtdExt != null && (ht = emDtdExt.getHyperlinkType(namespaceURI, localName)) != null
					&& (urival = atts.getValue(uriattname = (ht.getUriAttributeName()))) != null)
				inputUri = new MethodeURL(urival);

			URI outuri;
			if (inputUri != null && (outuri = processor.convertHyperlink(inputUri, ht)) != null) {
				// Modify the uri attribute for the hyperlink.
				AttributesImpl ai = new AttributesImpl(atts);
				int index;
				// Also looked up by qualified name, the same way as the value above.
				if ((index = ai.getIndex(uriattname)) >= 0) {
					ai.setValue(index, outuri.toString());
					atts = ai;
				} else {
					log.error("internal error: " + uriattname + " attr not found");
				}
			}
		} catch (Exception ex) {
			log.error("startElement: ", ex);
		}
		// Always forwarded: with the original attributes when there is no conversion or an error
		// occurs.
		super.startElement(namespaceURI, localName, qName, atts);
	}

}
