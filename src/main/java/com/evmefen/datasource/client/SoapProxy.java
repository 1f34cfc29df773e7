/*
 * Runs the client side of a SOAP exchange over HTTP GET: call sends the request, parses the reply
 * with a shared namespace-aware factory, and fills a results map with "document", "result" and
 * "resultQname", or with "fault". The child-lookup helpers match elements either by namespace plus
 * local name or by prefixed name, and getChildString reads trimmed text. makeDSException turns a
 * Fault element into DSException. The encoders percent-escape one separator character and join
 * string vectors into underscore-prefixed fields, each ending in the separator.
 */
package com.evmefen.datasource.client;

import com.evmefen.wa.util.URI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapProxy {
	static final boolean TRACE = false;
	static final Logger log = Logger.getLogger("soapc");

	/**
	 * DocumentBuilderFactory is not guaranteed to be thread-safe, so builders are created under a
	 * lock on it in newDocumentBuilder.
	 */
	static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	static {
		// Namespace awareness is required because the lookups compare getNamespaceURI and
		// getLocalName.
		documentBuilderFactory.setNamespaceAware(true);
		// server responses must not pull in external entities or DTDs
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception ex) {
			log.error("documentBuilderFactory: ", ex);
		}
	}

	public static final String NS_SOAP_ENCODING = "http://www.w3.org/2002/06/soap-encoding";
	public static final String NS_SOAP_ENVELOPE = "http://www.w3.org/2002/06/soap-envelope";
	public static final String NS_SOAP_FAULTS = "http://www.w3.org/2002/06/soap-faults";
	public static final String NS_SOAP_RPC = "http://www.w3.org/2002/06/soap-rpc";

	public static final String OBJID = "objid";

	/**
	 * Returns null after logging if the factory cannot create a builder.
	 */
	static DocumentBuilder newDocumentBuilder() {
		DocumentBuilder documentBuilder;
		try {
			synchronized (documentBuilderFactory) {
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
			}
		}
		catch (Exception ex) {
			documentBuilder = null;
			log.error("newDocumentBuilder: ", ex);
		}
		return documentBuilder;
	}

	// getFirstChildElement
	static Element getFirstChildElement(Element el) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		return null;
	}

	// getChildElement
	static Element getChildElement(Node n, String ns, String name) {
		for (n = n.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String ns1;
				// The namespaces match when both are null, or when both are non-null and equal;
				// for example, ns == null matches only elements that have no namespace.
				if ((ns1 = n.getNamespaceURI()) == null && ns == null || (ns1 != null && ns != null && ns1.equals(ns)))
					if (name.equals(n.getLocalName())) return (Element) n;
			}
		}
		return null;
	}

	// getChildElement (qualified name)
	static Element getChildElement(Node n, String qname) {
		// Compares the prefixed name as written, such as "ds:className", so the same namespace
		// under another prefix does not match.
		for (n = n.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				if (qname.equals(n.getNodeName())) return (Element) n;

		return null;
	}

	// getChildString
	static String getChildString(Node n) {
		// Reads only the first child, and only if it is text; for <v> 12 </v> this gives "12",
		// while an empty element, a null node or a non-text first child gives "".
		if (n != null && (n = n.getFirstChild()) != null && n.getNodeType() == Node.TEXT_NODE) {
			return n.getNodeValue().trim();
		}
		return "";
	}

	// call
	//
	static boolean call(URI inUri, HashMap results) {
		URI uri = new URI(inUri);

		String scheme = uri.getScheme();
		String auth = uri.getAuthority();
		// Only http with a non-empty authority is attempted; any other scheme returns false with
		// no fault entry.
		if (scheme == null || !scheme.equals("http") || auth == null || auth.length() == 0) return false;

		HttpURLConnection connection = null;
		try {
			URL url = new URL(uri.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Host", auth);

			connection.connect();
			int responseCode = connection.getResponseCode();
			// Any status other than 200 returns false without a "fault" entry.
			if (responseCode != 200) {
				log.error("HTTP status code: " + responseCode);
				connection.disconnect();
				return false;
			}
			// A content length of 0 returns true with no "result" key, while -1 (length unknown)
			// is still parsed.
			if (connection.getContentLength() != 0) {
				InputSource source = new InputSource(connection.getInputStream());
				DocumentBuilder builder = newDocumentBuilder();
				Document doc = builder.parse(source);
				results.put("document", doc);

				Element el = doc.getDocumentElement();
				// The first element inside Body is either a Fault or the RPC response element.
				el = SoapProxy.getChildElement(el, NS_SOAP_ENVELOPE, "Body");
				el = SoapProxy.getFirstChildElement(el);

				if (el.getLocalName().equals("Fault") && el.getNamespaceURI().equals(NS_SOAP_ENVELOPE)) {
					results.put("fault", makeDSException(el));
					return false;
				}
				// The rpc:result text names the qualified name of the sibling that holds the
				// value; for example, text "m:out" leads to the child element m:out.
				Element resultElement = SoapProxy.getChildElement(el, NS_SOAP_RPC, "result");
				String qname = SoapProxy.getChildString(resultElement);
				resultElement = SoapProxy.getChildElement(el, qname);

				results.put("resultQname", qname);
				results.put("result", resultElement);
			}
			// The finally block still disconnects after this return.
			return true;
		}
		catch (Exception ex) {
			log.error("call: ", ex);
		}
		finally {
			if (connection != null) try {
				connection.disconnect();
			}
			catch (Exception ex) {
			}
		}
		return false;
	}

	static String getResultAsString(HashMap results) {
		Element result = (Element) results.get("result");
		return getChildString(result);
	}

	/**
	 * A missing result or non-numeric text gives 0, which cannot be told apart from a real zero.
	 */
	static int getResultAsInteger(HashMap results) {
		Element result = (Element) results.get("result");
		try {
			return Integer.parseInt(getChildString(result));
		}
		catch (Exception ex) {
		}
		return 0;
	}

	//	makeDSException
	static DSException makeDSException(Element fault) {
		String soapFaultCode = null;
		String soapFaultSubcode = null;
		String soapFaultReason = null;
		String serverExceptionClass = null;
		String serverExceptionMessage = null;
		try {
			Element code, subcode, reason, detail, exc;
			Element el;
			if ((code = getChildElement(fault, NS_SOAP_ENVELOPE, "Code")) != null) {
				el = getChildElement(code, NS_SOAP_ENVELOPE, "Value");
				soapFaultCode = getChildString(el);
			}
			if ((subcode = getChildElement(code, NS_SOAP_ENVELOPE, "Subcode")) != null) {
				el = getChildElement(subcode, NS_SOAP_ENVELOPE, "Value");
				soapFaultSubcode = getChildString(el);
			}
			if ((reason = getChildElement(fault, NS_SOAP_ENVELOPE, "Reason")) != null) {
				soapFaultReason = getChildString(reason);
			}
			if ((detail = getChildElement(fault, NS_SOAP_ENVELOPE, "Detail")) != null
			   && (exc = getChildElement(detail, "ds:exception")) != null) {
				Element classn, msg;
				if ((classn = getChildElement(exc, "ds:className")) != null)
					serverExceptionClass = getChildString(classn);
				if ((msg = getChildElement(exc, "ds:message")) != null)
					serverExceptionMessage = getChildString(msg);
			}
		}
		catch (Exception ex) {
		}

		return new DSException(soapFaultCode, soapFaultSubcode, soapFaultReason, serverExceptionClass, serverExceptionMessage);
	}

	//
	// encoders
	//

	static final byte[] hex = "0123456789ABCDEF".getBytes();

	/**
	 * Only sep is escaped, as % followed by two hex digits of its low eight bits, so ',' (0x2C)
	 * becomes "%2C"; all other characters are appended unchanged.
	 */
	static StringBuffer encode(String s, char sep, StringBuffer sb) {
		char c;
		for (int j = 0; j < s.length(); j++) {
			c = s.charAt(j);
			if (c == sep) {
				sb.append('%');
				sb.append((char) hex[(c >> 4) & 0xf]);
				sb.append((char) hex[c & 0xf]);
			}
			else
				sb.append(c);
		}
		return sb;
	}

	/**
	 * Each element becomes '_' + escaped text + separator; {"a", "b,c"} with ',' gives
	 * "_a,_b%2Cc,".
	 */
	static String encodeStringVector(String[] sv, char separator) {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < sv.length; j++) {
			sb.append('_');
			encode(sv[j], separator, sb);
			sb.append(separator);
		}
		return sb.toString();
	}

	/**
	 * Each term gives three fields in the order fieldName, value, operator, and a null field
	 * leaves only "_"; a term (title, x, null) with ';' gives "_title;_x;_;".
	 */
	static String encodeQueryTermVector(QueryTerm[] qv, char separator) {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < qv.length; j++) {
			sb.append('_');
			if (qv[j].fieldName != null) encode(qv[j].fieldName, separator, sb);

			sb.append(separator);
			sb.append('_');
			if (qv[j].value != null) encode(qv[j].value, separator, sb);

			sb.append(separator);
			sb.append('_');
			if (qv[j].operator != null) encode(qv[j].operator, separator, sb);

			sb.append(separator);
		}
		return sb.toString();
	}

}
