/*
 * Re-serializes parsed XML: filter() wraps the output stream in a buffered writer using the
 * configured encoding, or UTF-8, and runs the reader, whose SAX callbacks write markup back out.
 * When the four-argument constructor builds the reader, every callback lands on this same object.
 * Shared flags record whether parsing is inside an external DTD subset, a parameter or general
 * entity, or a CDATA section. Each callback checks them to decide between echoing the content and
 * having startEntity write a reference in its place. documentDepth counts open elements, and
 * internalDecl records whether an internal DTD subset bracket has been opened.
 */
package com.evmefen.wa.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A SAX handler that writes the parsed content back out as XML
 * to an OutputStream instead of another ContentHandler.
 *
 */
public class SaxFilter
implements ContentHandler, DTDHandler, ErrorHandler, DeclHandler, LexicalHandler
{
	
	protected static final boolean TRACE = false;

	/**
	 * Used by filter() when encoding is null; in that case startDocument writes no XML
	 * declaration.
	 */
	protected static final String UTF_8 = "UTF-8";

	protected static final Logger log = Logger.getLogger("saxfilter");

	/**
	 * Loaded by name; the nonvalidating features set in the constructor are specific to this
	 * parser.
	 */
	protected static final String SAX_PARSER_CLASS =	"org.apache.xerces.parsers.SAXParser";


	/**
	 * Null selects UTF-8 for the writer and suppresses the XML declaration.
	 */
	protected String encoding;

	/**
	 * Set to null when anything in the four-argument constructor's setup throws.
	 */
	protected XMLReader xr;

	/**
	 * Created anew by each filter() call; every callback writes here, so callbacks must not run
	 * before filter().
	 */
	protected Writer w;

	protected Locator locator;

	/**
	 * Set and cleared by startEntity/endEntity from the first character of the entity name: '['
	 * for the external subset, '%' for parameter entities, anything else for general entities.
	 */
	protected boolean inExternalDtdSubset;
	protected boolean inDtd;
	protected boolean inGeneralEntity;
	protected boolean inParameterEntity;
	/**
	 * While true, characters() writes text unescaped because the CDATA wrapper is already open.
	 */
	protected boolean inCDATA;

	/**
	 * Becomes true once "[" has been written after the DOCTYPE header; endDTD then closes with
	 * "]>" instead of ">".
	 */
	protected boolean internalDecl;

	/**
	 * When false, general entity content is suppressed and startEntity writes "&name;" in its
	 * place.
	 */
	protected boolean expandGeneralEntities;

	protected boolean expandParameterEntities;

	protected boolean entityExpanded;

	/**
	 * Nesting level of entities being parsed; reset in startDocument and checked by notationDecl
	 * and unparsedEntityDecl, which only write at depth zero or below.
	 */
	protected int entityDepth;

	/**
	 * Incremented after each start tag and decremented after each end tag, so it is 0 before the
	 * root opens and 1 while its end tag is handled.
	 */
	protected int documentDepth;

	/**
	 * When false, element content is dropped but the root element's start and end tags are still
	 * written.
	 */
	protected boolean doOutput = true;

	/**
	 * Suppresses the XML declaration, DOCTYPE, declarations, and comments or processing
	 * instructions outside the root element.
	 */
	protected boolean noProlog = false;

	//
	// Constructor
	//

	public SaxFilter() {
		// Defaults: no custom resolver, no external entities loaded or expanded, no external DTD
		// loaded.
		this(null, false, false, false);
	} // <init>()


	public SaxFilter(final EntityResolver resolver, final boolean expandGeneralEntities, final boolean expandParameterEntities, final boolean useExternalDTD) 
	{
		this.expandGeneralEntities = expandGeneralEntities;
		this.expandParameterEntities = expandParameterEntities;

		this.entityExpanded= expandGeneralEntities || expandParameterEntities;

		try {
			// Any failure here, whether the class is missing or a feature or property is
			// unsupported, is logged and leaves xr null.
			xr = (XMLReader) Class.forName(SAX_PARSER_CLASS).newInstance();
			xr.setContentHandler(this);
			xr.setDTDHandler(this);
			xr.setErrorHandler(this);
			if (resolver != null) xr.setEntityResolver(resolver);
			// These two properties deliver DTD declarations, entity boundaries, comments and CDATA
			// events; without them only element content and processing instructions would be
			// echoed.
			xr.setProperty("http://xml.org/sax/properties/declaration-handler", this);
			xr.setProperty("http://xml.org/sax/properties/lexical-handler", this);

			// Makes xmlns attributes appear in Attributes, so startElement re-emits namespace
			// declarations through their qNames.
			xr.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

			// use features based on configuration

			xr.setFeature("http://xml.org/sax/features/external-general-entities", expandGeneralEntities);
			// The same flags that decide echoing also decide whether the parser loads external
			// entities at all.
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", expandParameterEntities);

			if (useExternalDTD) {
				
				// Expand DTD
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", true);
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
			}
			else {
				
				// Do not expand DTD
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
		} // try
		catch (Exception e) {
			log.error("", e);
			xr = null;
		} // catch

	} // <init>(EntityResolver,boolean,boolean,boolean)


	/**
	 * Does not register this object as any handler; the caller must wire the reader to it before
	 * filter().
	 */
	public SaxFilter(XMLReader reader) {
		this.xr = reader;
	} // <init>(XMLReader)

	//
	// Public methods
	//

	public void setDoOutput(boolean doOutput)
	{
		this.doOutput = doOutput;
	} // setDoOutput(boolean)

	public void setNoProlog(boolean noProlog)
	{
		this.noProlog = noProlog;
	} // setNoProlog(boolean)

	public void setReader(XMLReader reader) {
		this.xr = reader;
	} // setReader(XMLReader)


	public void setEncoding(String encoding) {
		this.encoding = encoding;
	} // setEncoding(String)


	/**
	 * The writer is flushed but never closed, so the caller keeps ownership of the stream.
	 */
	public void filter(InputSource is, OutputStream os) 
	throws SAXException, IOException, UnsupportedEncodingException
	{
		String enc = encoding;
		if (enc == null) enc = UTF_8;
		w = new BufferedWriter(new OutputStreamWriter(os, enc));
		xr.parse(is);
		// Needed because BufferedWriter holds output until flushed.
		w.flush();
	} // filter(InputSource,OutputStream)

	//
	// ContentHandler methods
	//

	// @see org.xml.sax.ContentHandler#characters(char[], int, int)

	public void characters(char ch[], int start, int length) throws SAXException {
		// Outside the root, text is written only when the prolog is enabled and parsing is not
		// inside the external subset. Inside elements, doOutput must be true. Entity content
		// passes only when its kind is expanded; otherwise startEntity has already written a
		// reference.
		if (((!noProlog && !inExternalDtdSubset) || documentDepth>0) && doOutput && (!inParameterEntity||expandParameterEntities) && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				// CDATA content is written verbatim
				if (inCDATA) {
					w.write(ch, start, length);
					return;
				}
				// Only <, > and & are escaped; for example "a<b&c" becomes "a&lt;b&amp;c", while
				// quotes pass through unchanged in text.
				for (int i = start; i < start+length; i++) {
					char c = ch[i];
					switch (c) {
						case '<': {
							w.write("&lt;");
							break;
						} // case '<'
						case '>': {
							w.write("&gt;");
							break;
						} // case '>'
						case '&': {
							w.write("&amp;");
							break;
						} // case '&'
						default: {
							w.write(c);
						}
					}
				}
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}

		} // if
	} // characters(char[],int,int)

	// endDocument()
	
	public void endDocument() throws SAXException {

	} // endDocument()

	// endElement(String,String,String)
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The documentDepth==1 case writes the root end tag even when doOutput is false; inner end
		// tags see a depth of 2 or more and are dropped.
		if ((doOutput||documentDepth==1) && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write("</");
				w.write(qName);
				w.write(">");
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}
		} // if
		// Decremented after writing, so the check above sees the depth of the element being
		// closed.
		documentDepth--;
	} // endElement(String,String,String)

	// @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)

	public void endPrefixMapping(String prefix) throws SAXException {

	} // endPrefixMapping(String)


	// @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)

	public void ignorableWhitespace(char ch[], int start, int length)throws SAXException {
		if (((!noProlog && !inExternalDtdSubset)||documentDepth>0) && doOutput && (!inParameterEntity||expandParameterEntities) && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write(ch, start, length);
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 
	} // ignorableWhitespace(char[])


	// @see org.xml.sax.ContentHandler#processingInstruction(String, String)

	public void processingInstruction(String target, String data)throws SAXException {
		if (((!noProlog && !inExternalDtdSubset)||documentDepth>0) && doOutput && (!inParameterEntity||expandParameterEntities) &&(!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write("<?");
				w.write(target);
				if (data != null) {
					w.write(' ');
					w.write(data);
				}
				w.write("?>");
				// A newline follows processing instructions outside the root element, keeping
				// prolog items on separate lines.
				if (documentDepth == 0)
					w.write('\n');
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}
		}
	} // processingInstruction(String,String)

	public void setDocumentLocator(Locator locator) {

		this.locator = locator;
	} // setDocumentLocator(Locator)


	public void skippedEntity(String name) throws SAXException {
		// Nothing is written, so references to skipped entities disappear from the output.
		if (log.isDebugEnabled()) {log.debug("skippedEntity: " + name);}
	} // skippedEntity(String)


	// startDocument()
	
	public void startDocument() throws SAXException {
		entityDepth = 0;
		// The declaration names the explicitly set encoding; with the UTF-8 default no declaration
		// is written.
		if (!noProlog && encoding != null) {
			try {
				w.write("<?xml version=\"1.0\" encoding=\"");
				w.write(encoding);
				w.write("\"?>\n");
			} // try
			catch (IOException e) {
				throw new SAXException(e);
			} // catch

		} // if

	} // startDocument()


	// startElement(String,String,String,Attributes)
	
	public void startElement(String namespaceURI, String localName,  String qName, Attributes atts) throws SAXException   {
		// documentDepth==0 lets the root start tag through even when doOutput is false, matching
		// endElement.
		if ((doOutput||documentDepth==0) && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write('<');
				w.write(qName);
				if (atts != null) {

					// Attrs
					int len = atts.getLength();
					// Each attribute is written as qName="value". Values also escape the double
					// quote because it delimits them: a value of a"b&c is written as
					// a&quot;b&amp;c.
					for (int i = 0; i < len; i++) {
						w.write(' ');
						w.write(atts.getQName(i));
						w.write("=\"");
						String value = atts.getValue(i);
						int vlen = value.length();
						char rawText[] = new char[vlen];
						value.getChars(0, vlen, rawText, 0);
						for (int j = 0; j < vlen; j++) {
							char c = rawText[j];
							switch (c) {
								case '<': {
									w.write("&lt;");
									break;
								} // case '<'
								case '>': {
									w.write("&gt;");
									break;
								} // case '>'
								case '&': {
									w.write("&amp;");
									break;
								} // case '&'
								case '"': {
									w.write("&quot;");
									break;
								} // case '"'
								default: {
									w.write(c);
								} // default
							} // switch

						}
						w.write('"');
					} // for

				} // if
				w.write('>');
			} // try
			catch (IOException e) {
				throw new SAXException(e);
			} // catch

		} // if
		documentDepth++;
	} // startElement(String,String,String,Attributes)
	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	} // startPrefixMapping(String, String)
	//
	// DTDHandler methods
	//
	// notationDecl(String,String,String)
	public void notationDecl(String name, String publicId, String systemId) throws SAXException {

		// The first declaration after startDTD opens the internal subset with "[", because
		// startDTD leaves the DOCTYPE tag unclosed.
		if (!noProlog && !inExternalDtdSubset && entityDepth<=0) {

			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!NOTATION ");
				w.write(name);
				// With publicId P and systemId S this writes PUBLIC "P" "S"; with only S it writes
				// SYSTEM "S"; with neither, just the name.
				if (publicId != null) {
					w.write(" PUBLIC \"");
					w.write(publicId);
					w.write('"');
					if (systemId != null) {
						w.write(" \"");
						w.write(systemId);
						w.write('"');
					} 
				} 
				else if (systemId != null) {
					w.write(" SYSTEM \"");
					w.write(systemId);
					w.write('"');
				} 
				w.write(">\n");
			}
			catch (IOException e) {
				throw new SAXException(e);
			} 
		}

	} // notationDecl(String,String,String)

	// unparsedEntityDecl(String,String,String,String)

	public void unparsedEntityDecl(String name, String publicId,
	                               String systemId, String notationName)
	throws SAXException {
		if (!noProlog && !inExternalDtdSubset && entityDepth<=0) {

			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!ENTITY ");
				w.write(name);
				if (publicId != null) {
					w.write(" PUBLIC \"");
					w.write(publicId);
					w.write('"');
					if (systemId != null) {
						w.write(" \"");
						w.write(systemId);
						w.write('"');
					}
				} 
				else if (systemId != null) {
					w.write(" SYSTEM \"");
					w.write(systemId);
					w.write('"');
				}
				// notationName is required here, since SAX always reports the notation of an
				// unparsed entity.
				w.write(" NDATA ");
				w.write(notationName);
				w.write(">\n");
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 
	} // unparsedEntityDecl(String,String,String,String)

	//
	// ErrorHandler methods
	//

	// error(SAXParseException)
	public void error(SAXParseException exception) throws SAXException {
		// Recoverable errors are only logged; parsing continues.
		log.error(getLocationInfo(exception) + ": " + exception.getMessage());
	} // error(SAXParseException)
	// fatalError(SAXParseException)
	public void fatalError(SAXParseException exception) throws SAXException {
		log.error(getLocationInfo(exception) + ": " + exception.getMessage());
		// Rethrowing stops the parse and propagates out of filter() before the writer is flushed.
		throw exception;
	} // fatalError(SAXParseException)
	// warning(SAXParseException)
	public void warning(SAXParseException exception) throws SAXException {
		log.warn(getLocationInfo(exception) + ": " + exception.getMessage());
	} // warning(SAXParseException)

	//
	// DeclHandler methods
	//

	// attributeDecl(String,String,String,String,String)
	public void attributeDecl(String eName, String aName, String type,
	                          String valueDefault, String value)
	throws SAXException {
		// Unlike notation and unparsed-entity declarations, this one ignores entityDepth and
		// checks only the parameter entity flag.
		if (!noProlog && !inExternalDtdSubset && (!inParameterEntity||expandParameterEntities)) {
			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!ATTLIST ");
				w.write(eName);
				w.write(' ');
				w.write(aName);
				w.write(' ');
				w.write(type);
				// Holds a mode such as #IMPLIED or #FIXED, written before the quoted default value
				// when present.
				if (valueDefault != null) {
					w.write(' ');
					w.write(valueDefault);
				} 
				if (value != null) {
					w.write(" \"");
					w.write(value);
					w.write('"');
				}
				w.write(">\n");
			} // try
			catch (IOException e) {
				throw new SAXException(e);
			} // catch

		} // if
	} // attributeDecl(String,String,String,String,String)

	// elementDecl(String,String)
	public void elementDecl(String name, String model) throws SAXException {
		if (!noProlog && !inExternalDtdSubset && (!inParameterEntity||expandParameterEntities)) {

			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!ELEMENT ");
				w.write(name);
				w.write(' ');
				w.write(model);
				w.write(">\n");
			} 
			catch (IOException e) {
				throw new SAXException(e);
			} 
		} 
	} // elementDecl(String,String)

	// externalEntityDecl(String,String,String)
	public void externalEntityDecl(String name, String publicId, String systemId)
	throws SAXException {
		// Entity declarations are written only while parameter entity expansion is off and parsing
		// is not inside a parameter entity or the external subset.
		if (!noProlog && !inExternalDtdSubset && !inParameterEntity && ! expandParameterEntities) {

			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!ENTITY ");
				// SAX prefixes parameter entity names with '%'; "%ents" is rewritten as "% ents"
				// to form a valid declaration.
				if (name.charAt(0) == '%') {
					w.write("% ");
					w.write(name.substring(1));
				} 
				else {
					w.write(name);
				} 
				if (publicId != null) {
					w.write(" PUBLIC \"");
					w.write(publicId);
					w.write('"');
					if (systemId != null) {
						w.write(" \"");
						w.write(systemId);
						w.write('"');
					}
				} 
				else if (systemId != null) {
					w.write(" SYSTEM \"");
					w.write(systemId);
					w.write('"');
				} 
				w.write(">\n");
			}
			catch (IOException e) {
				throw new SAXException(e);
			}
		}
	} // externalEntityDecl(String,String,String)

	// internalEntityDecl(String,String)
	public void internalEntityDecl(String name, String value)
	throws SAXException {
		if (!noProlog && !inExternalDtdSubset && !inParameterEntity && ! expandParameterEntities) {
			try {
				if (!internalDecl) w.write("[\n");
				internalDecl = true;
				w.write("<!ENTITY ");
				if (name.charAt(0) == '%') {
					w.write("% ");
					w.write(name.substring(1));
				} 
				else {
					w.write(name);
				}
				w.write(" \"");
				// Only double quotes are escaped because they delimit the value: a value of say
				// "hi" becomes say &quot;hi&quot;, and other characters are copied as they are.
				int vlen = value.length();
				char rawText[] = new char[vlen];
				value.getChars(0, vlen, rawText, 0);
				for (int j = 0; j < vlen; j++) {
					char c = rawText[j];
					switch (c) {
						case '"': {
							w.write("&quot;");
							break;
						}
						default: {
							w.write(c);
						}
					}

				} 
				w.write("\">\n");
			}
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 
	} // internalEntityDecl(String,String)


	//
	// LexicalHandler methods
	//

	// @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	
	public void comment(char ch[], int start, int length) throws SAXException {

		// Uses the same visibility rule as characters(); the comment text is copied without any
		// escaping.
		if (((!noProlog && !inExternalDtdSubset)||documentDepth>0) && doOutput && (!inParameterEntity||expandParameterEntities) && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write("<!--");
				w.write(ch, start, length);
				w.write("-->");
				if (documentDepth == 0) w.write('\n');
			}
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 

	} // comment(char,int,int)


	// @see org.xml.sax.ext.LexicalHandler#endCDATA()
	
	public void endCDATA() throws SAXException {

		// Cleared before writing, so text after the section is escaped again.
		inCDATA= false;
		if (doOutput && (!inGeneralEntity||expandGeneralEntities)) {
			try {
				w.write("]]>");
			}
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 
	} // endCDATA()


	// @see org.xml.sax.ext.LexicalHandler#endDTD()

	public void endDTD() throws SAXException {

		inDtd = false;
		if (!noProlog) {
			try {
				// Closes the DOCTYPE opened by startDTD, including the internal subset bracket if
				// a declaration opened it.
				if (internalDecl) w.write("]>\n");
				else w.write(">\n");
			} 
			catch (IOException e) {
				throw new SAXException(e);
			}
		} 

	} // endDTD()


	// @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)

	public void endEntity(String name) throws SAXException {

		// Decremented for every entity end, mirroring the increment in startEntity.
		entityDepth--;

		char c;
		// SAX names the external DTD subset "[dtd]", so a leading '[' identifies it.
		if ((c = name.charAt(0)) == '%') {
			inParameterEntity = false;
		} 
		else if (c == '[') {
			inExternalDtdSubset = false;
		} 
		else {
			inGeneralEntity = false;
		} 
	} // endEntity(String)


	// @see org.xml.sax.ext.LexicalHandler#startCDATA()

	public void startCDATA() throws SAXException {
		inCDATA = true;
		if (doOutput && (!inGeneralEntity || expandGeneralEntities)) {
			try {
				w.write("<![CDATA[");
			}
			catch (IOException e) {
				throw new SAXException(e);
			}
		}
	} // startCDATA()


	// @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)

	public void startDTD(String name, String publicId, String systemId)
	throws SAXException {

		// Reset for each DOCTYPE so the first declaration writes "[" again.
		internalDecl = false;
		inDtd = true;

		if (!noProlog) { 
			try {
				// The tag is left open here; declarations may follow inside "[ ... ]" before
				// endDTD closes it.
				w.write("<!DOCTYPE ");
				w.write(name);
				if (publicId != null) {
					w.write(" PUBLIC \"");
					w.write(publicId);
					w.write('"');
					if (systemId != null) {
						w.write(" \"");
						w.write(systemId);
						w.write('"');
					}
				}
				else if (systemId != null) {
					w.write(" SYSTEM \"");
					w.write(systemId);
					w.write('"');
				}
			}
			catch (IOException e) {
				throw new SAXException(e);
			}

		}

	} // startDTD(String,String,String)


	// @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)

	public void startEntity(String name) throws SAXException {

		// The first character classifies the entity: '%' for parameter, '[' for the external
		// subset, anything else for general.
		char c = name.charAt(0);
		// write the entity reference when the entity is not expanded
		if ((!noProlog)||documentDepth>0) {
			// The name already carries its '%', so "%ents" is written as the reference "%ents;" on
			// its own line.
			if (c == '%' && !inExternalDtdSubset && !expandParameterEntities) {
				try {
					w.write(name);
					w.write(';');
					w.write('\n');
				}
				catch (IOException e) {
					throw new SAXException(e);
				}
			} 
			else if (c != '[' && doOutput && !inExternalDtdSubset && ! expandGeneralEntities) {
				try {
					w.write('&');
					w.write(name);
					w.write(';');
				} 
				catch (IOException e) {
					throw new SAXException(e);
				} // catch

			} // if
		}

		// Flags are set only after the reference is written, so the reference itself is not
		// suppressed, while the entity content that follows is filtered by the checks in the other
		// callbacks.
		if (c == '%') {
			inParameterEntity = true;
		} 
		else if (c == '[') {
			inExternalDtdSubset = true;
		} 
		else {
			inGeneralEntity = true;
		}

		entityDepth++;

	} // startEntity(String)


	//
	// Protected methods
	//

	protected String getLocationInfo(SAXParseException e) {
		// Produces systemId:line:column; without a systemId the result starts with ':'.
		StringBuffer str = new StringBuffer();

		String systemId = e.getSystemId();
		if (systemId != null) {
			str.append(systemId);
		}
		str.append(':');
		str.append(e.getLineNumber());
		str.append(':');
		str.append(e.getColumnNumber());

		return str.toString();

	} // getLocationInfo(SAXParseException)

}
