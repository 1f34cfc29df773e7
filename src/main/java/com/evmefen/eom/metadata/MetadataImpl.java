package com.evmefen.eom.metadata;

import com.evmefen.wa.util.SaxErrorHandler;
import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *	This class provides high level behaviour to access metadata document
 */
public class MetadataImpl implements Metadata, EntityResolver {

	//
	// Metadata creation
	//

	static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";

	public static Metadata create(String metadata, EntityResolver entityResolver)
	{
		if (metadata == null || metadata.length() <= 0) return null;

		try {

			// The string is encoded as ISO-8859-1, so characters outside Latin-1 do not survive.
			// Any failure is logged and yields null.
			return create(new InputSource(new ByteArrayInputStream(metadata.getBytes("ISO-8859-1"))), entityResolver);

		} catch (Exception ex) {
			log.error("create: " + ex);
		}

		return null;
	}

	public static Metadata create(InputSource source, EntityResolver entityResolver)
	{
		MetadataImpl m = new MetadataImpl();
		// Null when parsing fails; the error is only logged.
		return m.load(source, entityResolver) ? m : null;
	}

	public static Metadata create(Document doc)
	{
		MetadataImpl m = new MetadataImpl();
		// Wraps the given document without parsing. metadataInfo stays null, so getMetadataInfo
		// returns an empty info.
		m.doc = doc;

		return m;
	}

	boolean load(InputSource source, EntityResolver entityResolver)
	{
		try {

			DOMParser parser = new DOMParser();
			// No validation and no external entities; the security manager limits entity expansion
			// in untrusted input.
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager());
			parser.setErrorHandler(new SaxErrorHandler());

			DtdData dtdData = null;

			if (entityResolver != null) {

				dtdData = new DtdData();
				parser.setEntityResolver(dtdData);

				dtdData.entityResolver = entityResolver;

				// This one symbol table is shared by the preparser, the DTD processor and the
				// resulting MetadataInfoImpl.
				dtdData.sym = new SymbolTable(2039);

				dtdData.preparser = new XMLGrammarPreparser(dtdData.sym);

				DtdProcessor dtdProcessor = new DtdProcessor(dtdData);
				dtdData.preparser.registerPreparser(XMLGrammarDescription.XML_DTD, dtdProcessor);

				dtdData.grammarPool = new XMLGrammarPoolImpl();
				dtdData.preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", dtdData.grammarPool);

				dtdData.preparser.setFeature("http://xml.org/sax/features/validation", false);

				// inform the doc parser that external DTDs should be loaded
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);

				// inform the preparser that the dtdData class should be used to resolve DTD entities
				dtdData.preparser.setEntityResolver(dtdData);

			}
			else {
				// inform the doc parser that external DTDs should not be loaded
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}

			parser.parse(source);

			if (dtdData != null) {
				// Built only when a resolver was given. Grammar and emExtension stay null if the
				// document has no external DTD.
				metadataInfo = new MetadataInfoImpl(dtdData.sym, dtdData.grammar, dtdData.emExtension);
			}

			doc = parser.getDocument();

			return true;

		} catch (Exception ex) {
			log.error("load: " + ex);
			return false;
		}
	}

	//
	//
	//

	private static final Logger log = Logger.getLogger("MetadataImpl");

	protected Document doc;
	protected MetadataInfo metadataInfo;

	public MetadataImpl() {
	}

	//
	// EntityResolver
	//

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		// Every external entity resolves to empty input, so nothing is fetched.
		return new InputSource(new ByteArrayInputStream(new byte[0]));
	}

	//
	// XMLEntityResolver
	//

	static class DtdProcessor extends org.apache.xerces.impl.dtd.XML11DTDProcessor {

		DtdData dtdData;

		DtdProcessor(DtdData dtdData) {
			super(dtdData.sym);
			this.dtdData = dtdData;
		}

		public void processingInstruction(String target, XMLString data, Augmentations augs)
			throws XNIException
		{
			// Keeps the data of the EM-Extension processing instruction found in the DTD; a later
			// one overwrites an earlier one.
			if (target.equals("EM-Extension")) {
				dtdData.emExtension = data.toString();
			}

			super.processingInstruction(target, data, augs);
		}
	}

	static class DtdData implements EntityResolver, XMLEntityResolver {

		SymbolTable sym;
		XMLGrammarPreparser preparser;
		XMLGrammarPoolImpl grammarPool;
		org.apache.xerces.impl.dtd.DTDGrammar grammar;
		EntityResolver entityResolver;

		String emExtension;

		//
		// EntityResolver

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
		{
			String path;

			try {

				URI uri = new URI(systemId);
				path = uri.getPath();

			} catch (Exception ex) {
				path = systemId;
			}

			if (entityResolver != null) {
				// The wrapped resolver's byte stream is preparsed as a DTD grammar. The last DTD
				// resolved replaces any earlier grammar.
				XMLInputSource xis = new XMLInputSource(publicId, systemId, systemId, entityResolver.resolveEntity(publicId, systemId).getByteStream(), null);
				grammar = (org.apache.xerces.impl.dtd.DTDGrammar) preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, xis);
			}
			else {
				XMLInputSource xis = new XMLInputSource(publicId, systemId, null);
				grammar = (org.apache.xerces.impl.dtd.DTDGrammar) preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, xis);
			}

			// The document parser gets an empty stream in place of the DTD, so the DTD's
			// declarations live only in the preparsed grammar and are never applied to the DOM.
			return new InputSource(new ByteArrayInputStream(new byte[0]));
		}

		//
		// XMLEntityResolver

		public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier)
			throws XNIException, IOException
		{
			try {

				// Resolves entities referenced from inside the DTD while it is preparsed, through
				// the same wrapped resolver. A SAXException is rethrown wrapped in an
				// XNIException.
				XMLInputSource xis = new XMLInputSource(resourceIdentifier.getPublicId(), resourceIdentifier.getExpandedSystemId(), resourceIdentifier.getBaseSystemId(), entityResolver.resolveEntity(resourceIdentifier.getPublicId(), resourceIdentifier.getExpandedSystemId()).getByteStream(), null);
				return xis;

			}
			catch (SAXException ex) {
				throw new XNIException(ex);
			}
		}

	}

	//
	// accessors
	//

	public Document getDocument()
	{
		return doc;
	}

	public MetadataInfo getMetadataInfo()
	{
		if (metadataInfo == null) {
			// Created lazily so callers never get null; use getMetadataInfoOrNull to tell whether
			// DTD info was loaded.
			metadataInfo = new MetadataInfoImpl(null, null, null);
		}

		return metadataInfo;
	}

	public MetadataInfo getMetadataInfoOrNull()
	{
		return metadataInfo;
	}

	public String toString()
	{
		try {

			java.io.ByteArrayOutputStream os;
			org.apache.xml.serialize.OutputFormat of;

			// Serialized without the XML declaration and decoded as ISO-8859-1. Any failure
			// returns an empty string.
			org.apache.xml.serialize.XMLSerializer xs = new org.apache.xml.serialize.XMLSerializer(new java.io.BufferedOutputStream(os = new java.io.ByteArrayOutputStream()), of = new org.apache.xml.serialize.OutputFormat(doc));
			of.setOmitXMLDeclaration(true);
			xs.serialize(doc);

			return os.toString("ISO-8859-1");

		} catch (Exception ex) {
			return "";
		}
	}

	//
	//
	//

	/**
	*	Recupera il nodo figlio di un parent con dato nome.
	*
	*	@param parent se null lo prende come elemento radice della metadata, node di partenza
	*	@param name se null restituisce parent, altrimenti il primo figlio di parent con nome name
	*	@return node o null
	*/
	public Node getNode(Node parent, String name)
	{
		if (parent == null) {
			if (doc == null) return null;
			parent = doc.getDocumentElement();
			if (parent == null) return null;
		}

		// nome null --> riferisce al parent stesso
		if (name == null) {
			return parent;
		}

		Node n = parent.getFirstChild();

		// Only direct children are searched, and the first with a matching node name wins.
		while ((n != null) && !name.equals(n.getNodeName())) {
			n = n.getNextSibling();
		}

		return n;
	}

	/**
	*	Recupera il nodo figlio di un parent con dato nome.
	*	Se richiesto lo crea se non esiste.
	*	Non applica logica su attributi.
	*
	*	@param parent se null lo prende come elemento radice della metadata, node di partenza
	*	@param name se null restituisce parent, altrimenti il primo figlio di parent con nome name
	*	@param createIfAbsent se true crea il nodo col nome richiesto su un parent esistente
	*	@return node o null
	*/
	public Node getNode(Node parent, String name, boolean createIfAbsent)
	{
		if (parent == null) {
			if (doc == null) return null;
			parent = doc.getDocumentElement();
			if (parent == null) return null;
		}

		// nome null --> riferisce al parent stesso
		if (name == null) {
			return parent;
		}

		Node n = parent.getFirstChild();

		while ((n != null) && !name.equals(n.getNodeName())) {
			n = n.getNextSibling();
		}

		if (n == null && createIfAbsent) {
			// The new element is appended as the parent's last child.
			n = parent.appendChild(doc.createElement(name));
		}

		return n;
	}

	//
	//
	//

	/**
	*	Cancella il nodo figlio di un parent con dato nome.
	*	Non applica logica su attributi.
	*
	*	@param parent se null lo prende come elemento radice della metadata, node di partenza
	*	@param name se null o vuoto ritorna subito
	*/
	public void removeProp(Node parent, String name)
	{
		// Only the first child with this name is removed.
		if (name == null || name.length() == 0) return;

		// recupero il nodo, se non c'e' ritorno
		Node n = getNode(parent, name);
		if (n == null) return;

		// rimuovo il nodo dal suo parent
		n.getParentNode().removeChild(n);
	}

	public void setProp(Node parent, String name, String value)
	{
		if (parent == null) {
			// A null parent means the document element; with no document nothing is done.
			parent = getNode(null, null);
			if (parent == null) return;
		}

		// se value null --> rimuovo
		if (value == null) {
			removeProp(parent, name);
			return;
		}

		// non applico logica su attributi
		// nome null --> no problem
		if (name == null || name.length() == 0) return;

		// recupero il nodo o lo creo
		Node n = getNode(parent, name);
		if (n == null) {
			// A new element gets a single text node holding the value.
			n = parent.appendChild(doc.createElement(name));
		}
		else {
			// aggiorno il primo node del nodo corrente
			Node fc = n.getFirstChild();
			// Only the first child is updated. For a text node this replaces the text; any further
			// children are kept.
			if (fc != null) {
				fc.setNodeValue(value);
				return;
			}
		}

		// inserisco il testo
		n.appendChild(doc.createTextNode(value));
	}

	public static Date getMetadataDateTime(String dateTime)
	{
		if (dateTime == null || dateTime.length() <= 0) return null;

		Date d = null;

		// Exactly 14 characters are read as yyyyMMddHHmmss in UTC. Any other length is taken as
		// seconds since the epoch, e.g. "1000" gives 1,000,000 ms.
		if (dateTime.length() == 14) {
			SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				d = df.parse(dateTime);
			} catch (ParseException ex) {
				log.error("getMetadataDateTime: " + dateTime, ex);
			}
		}
		else {
			try {
				d = new Date(Long.parseLong(dateTime) * 1000);
			} catch (NumberFormatException ex) {
				log.error("getMetadataDateTime: " + dateTime, ex);
			}
		}

		// Null for empty or unparseable input; the error is logged, not thrown.
		return d;
	}

	public static long getMetadataDateTimeMillis(String dateTime)
	{
		Date d = getMetadataDateTime(dateTime);

		if (d != null) {
			return d.getTime();
		}

		// 0 both for missing or unparseable input and for the epoch itself.
		return 0;
	}

	@Override
	public void setDateTimeValue(String parentXPath, String childElementName, Date value) throws Exception
	{
		// The XPath is evaluated from the document element and only the first match is used. No
		// match leaves the document unchanged.
		XPath xp = new DOMXPath(parentXPath);
		List nl = xp.selectNodes(doc.getDocumentElement());

		if (nl.size() > 0) {

			Node parent = (Node)nl.get(0);

			// A null date means the current time. It is written in UTC so getMetadataDateTime
			// reads it back.
			if (value == null) value = new Date();

			java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(METADATA_DATE_FORMAT);

			df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

			String strval = df.format(value);

			setProp(parent, childElementName, strval);
		}
	}

	@Override
	public void setValue(String parentXPath, String childElementName, String value) throws Exception
	{
		XPath xp = new DOMXPath(parentXPath);
		List nl = xp.selectNodes(doc.getDocumentElement());

		if (nl.size() > 0) {

			Node parent = (Node)nl.get(0);

			setProp(parent, childElementName, value);
		}
	}

}
