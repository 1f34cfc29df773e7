package com.evmefen.wa.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * XML helpers: escaping of attribute values and text, recognition of an XML buffer,
 * serialisation of a DOM document and the characters that XML 1.0 allows.
 */
public class Xml {
	private static final Logger log = Logger.getLogger(Xml.class);

	public static StringBuffer appendXmlAttributeValue(StringBuffer sb, String s) {
		return appendXmlAttributeValue(sb, s, '"');
	}

	public static StringBuffer appendXmlAttributeValue(StringBuffer sb, String s, char quote) {
		return escape(sb, s, quote);
	}

	public static StringBuffer appendXmlText(StringBuffer sb, String s) {
		return escape(sb, s, '>');
	}

	/** appends s with '&', '<' and the character c escaped (a quote, or '>' in text) */
	private static StringBuffer escape(StringBuffer sb, String s, char c) {
		if (s != null) {
			for (int j = 0; j < s.length(); j++) {
				char d = s.charAt(j);
				if (d == '&')
					sb.append("&amp;");
				else if (d == '<')
					sb.append("&lt;");
				else if (d == c)
					sb.append(c == '"' ? "&quot;" : c == '\'' ? "&apos;" : "&gt;");
				else
					sb.append(d);
			}
		}
		return sb;
	}

	/** true when the first non blank character, after an optional BOM, is '<' */
	public static boolean isXml(byte[] buf) {
		if (buf == null)
			return false;
		int j = 0;
		if (buf.length >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB && (buf[2] & 0xff) == 0xBF)
			j = 3;
		for (; j < buf.length; j++) {
			byte b = buf[j];
			if (b != ' ' && b != '\t' && b != '\r' && b != '\n')
				return b == '<';
		}
		return false;
	}

	/** the document serialised in the encoding enc (UTF-8 when null), DOCTYPE kept */
	public static byte[] toByteArray(Document doc, String enc, boolean indenting) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.ENCODING, enc != null ? enc : "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, indenting ? "yes" : "no");
			DocumentType dt = doc.getDoctype();
			if (dt != null) {
				if (dt.getPublicId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
				if (dt.getSystemId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(bos));
			return bos.toByteArray();
		}
		catch (Exception ex) {
			log.error("toByteArray: ", ex);
		}
		return new byte[0];
	}

	/** the bytes of toByteArray widened one to a char */
	public static String toByteArrayAsString(Document doc, String enc, boolean indenting) {
		return new String(toByteArray(doc, enc, indenting), StandardCharsets.ISO_8859_1);
	}

	public static String toString(Document doc, boolean indenting) {
		return new String(toByteArray(doc, "UTF-8", indenting), StandardCharsets.UTF_8);
	}

	public static boolean isValidXmlString(String s) {
		if (s != null)
			for (int j = 0; j < s.length(); j++)
				if (!isValidXmlChar(s.charAt(j)))
					return false;
		return true;
	}

	/** s without the characters that XML 1.0 does not allow */
	public static String toValidXmlString(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int j = 0; j < s.length(); j++)
			if (isValidXmlChar(s.charAt(j)))
				sb.append(s.charAt(j));
		return sb.toString();
	}

	static boolean isValidXmlChar(char c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
	}
}
