/*
 * Passes SAX events through to ChannelsFilter, except that the text of a style element directly
 * under the root element is collected and rewritten by a StyleConverterForWeb before it is
 * forwarded. depth tracks nesting, and inStyle switches characters between forwarding and
 * buffering.
 */
package com.evmefen.wa.util;

import com.evmefen.css.StyleConverterForWeb;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class XmlFilterForWeb extends ChannelsFilter
{
	protected static final Logger log = Logger.getLogger("xmlfilterforweb");

	StyleConverterForWeb styleConverter;

	public XmlFilterForWeb(EntityResolver entityResolver, String channels, StyleConverterForWeb styleConverter)
	{
		super(entityResolver, channels);
		this.styleConverter = styleConverter;
	}

	int depth;
	StringBuffer text = new StringBuffer();
	boolean inStyle;
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// depth is 1 here only for children of the root element, so style elements nested any
		// deeper pass through untouched.
		if (styleConverter != null && depth == 1 && qName.equals("style"))
			inStyle = true;

		depth++;
		super.startElement(namespaceURI, localName, qName, atts);
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		depth--;
		if (styleConverter != null && depth == 1 && qName.equals("style"))
		{
			inStyle= false;
			int n = text.length();
			if (n > 0)
			{
				char[] chars = new char[n];
				text.toString().getChars(0, n, chars, 0);
				text.setLength(0);
				try
				{
					// If conversion throws, chars still holds the unconverted text, which is then
					// forwarded unchanged.
					chars = styleConverter.convert(chars);
				}
				catch (Exception ex)
				{
					log.error("style converter: " + ex);
				}
				// The buffered text is forwarded as a single characters call just before the style
				// end tag.
				super.characters(chars, 0, chars.length);
			}
		}
		super.endElement(namespaceURI, localName, qName);
	}

	public void characters(char ch[], int start, int len) throws SAXException
	{
		if (!inStyle)
			super.characters(ch, start, len);
		else
		{
			text.append(ch, start, len);
		}
	}
}
