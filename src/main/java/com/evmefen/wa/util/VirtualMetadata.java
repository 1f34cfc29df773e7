/*
 * Parses a small XML document into fields by matching each element's local name to a field of the
 * same name through reflection. The constructor runs a SAX parse with an inner handler that writes
 * into the enclosing instance, and the instance serves as its own error handler, so fatal errors
 * abort construction. getCrossCorrelationData later derives its result from the parsed target_uri
 * or cross_loid strings.
 */
package com.evmefen.wa.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class VirtualMetadata implements ErrorHandler
{
	private static final Logger log = Logger.getLogger(VirtualMetadata.class);

	/**
	 * Null or empty input skips parsing and leaves every field at its default: null strings, zero
	 * size and false flags.
	 */
	public VirtualMetadata(String xml) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String
	{
		if (xml != null && xml.length() > 0)
		{
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// external entities are not resolved, where the parser allows turning them off
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException ex)
			{
			}
			ContentH handler = new ContentH();
			reader.setContentHandler(handler);
			reader.setErrorHandler(this);
			// The string is turned into bytes by StringUtil.narrowToBytes before parsing, and any
			// SAXException raised by fatalError propagates out of this constructor.
			reader.parse(new InputSource(new ByteArrayInputStream(StringUtil.narrowToBytes(xml))));
		}
	}
	
	/**
	 * Each field is filled only when an element with exactly this local name ends, so these field
	 * names are also the element names that are recognised.
	 */
	String oteam;
	String cteam;
	int folder_size;
	boolean in_bundle;
	String cross_loid;
	String target_uri;
	
	


	private class ContentH extends DefaultHandler
	{
		StringBuffer text = new StringBuffer();
		int depth = 0;

		public void characters(char ch[], int start, int length)
		{
			text.append(ch, start, length);
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		{
			depth++;
			// Because text is also cleared at each end tag, a parent element's value holds only
			// the text that follows its last child's end tag.
			text.setLength(0);
		}

		public void endElement(String namespaceURI, String localName, String qName)
		{
			String value = text.toString().trim();
			try
			{
				Field field = VirtualMetadata.class.getDeclaredField(localName);
				Class fieldClass = field.getType();
				if (fieldClass.isPrimitive())
				{
					// An empty boolean element acts as a flag, so <in_bundle/> sets in_bundle to
					// true, while non-empty text goes through Boolean parsing.
					if (fieldClass == boolean.class && value.length() == 0)
						value = "true";
					if (value.length() > 0)
					{
						// A non-numeric int value such as "abc" throws NumberFormatException,
						// which the generic catch logs, and the field keeps its previous value.
						if (fieldClass == boolean.class)
							field.set(VirtualMetadata.this, new Boolean(value));
						else if (fieldClass == int.class)
							field.set(VirtualMetadata.this, new Integer(value));
						else
							log.error("internal error, not supported type: " + fieldClass.getName());
					}
				}
				else if (fieldClass.equals(String.class))
					field.set(VirtualMetadata.this, value);
				else
					log.error("internal error, not supported type: " + fieldClass.getName());
			}
			catch (NoSuchFieldException ex) // elements without a matching field are ignored
			{
			}
			catch (Exception ex)
			{
				log.error("virtual attribute " + localName + " : " + ex);
			}
			depth--;
			text.setLength(0);
		}
	}
	
	
	public int getFolderSize()
	{
		return folder_size;
	}
	
	public boolean getInBundle()
	{
		return in_bundle;
	}

	public CrossCorrelationData getCrossCorrelationData()
	{
		// target_uri takes priority, and cross_loid is used only when target_uri is null or empty.
		String tu = target_uri;
		if (tu == null || tu.length() == 0)
			tu = cross_loid;
		
		if (tu != null && tu.length() > 0)
		{	
			URI u = new URI(tu);
			if (!u.isOpaque())
			{
				CrossCorrelationData ccd = new CrossCorrelationData();
				String s = u.getPath();
				if (s.startsWith("/loids/"))
				{
					s = s.substring("/loids/".length());
					int pos = s.indexOf('@');
					// pos > 0 rejects an empty loid; for the path "/loids/123@db1" the loid is
					// "123" and the dbid is "db1".
					if (pos > 0 && pos < s.length())
					{
						ccd.setLoid(s.substring(0, pos));
						ccd.setDbid(s.substring(pos + 1));
						try {
						ccd.setCorrelationName(u.getQueryParam("RoleName"));
						ccd.setCorrelated(
								"EOM::Correlated".equals(u.getQueryParam("RoleType")));
						}
						catch (URI.NotHierachicalException ex) {}
					}
				}
				// A non-opaque URI whose path does not match still yields an empty
				// CrossCorrelationData rather than null.
				return ccd;
			}
		}
		return null;
	}

	public void warning(SAXParseException ex) throws SAXException
	{
		if (log.isDebugEnabled())
			log.warn(ex+" line: "+ex.getLineNumber());
	}

	public void error(SAXParseException ex) throws SAXException 
	{
		// Recoverable errors are only logged, so parsing continues.
		log.error(ex+" line: "+ex.getLineNumber());
	}

	public void fatalError(SAXParseException ex) throws SAXException
	{
		throw new SAXException(ex+" line: "+ex.getLineNumber());
	}
}
