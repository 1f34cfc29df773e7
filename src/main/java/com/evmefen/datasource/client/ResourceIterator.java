/*
 * Pages through a result set held on the server under objid, sending HTTP GET requests through
 * SoapProxy.call with op set to next, size or destroy. Each reply's result element is copied into
 * a fresh DOM document and wrapped as a Resource or ResourceArray. A SOAP fault is rethrown as
 * DSException, and any other failed call yields an empty value. Once close clears objid, every
 * method returns its empty default and sends no request.
 */
package com.evmefen.datasource.client;

import com.evmefen.wa.util.URI;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResourceIterator {
	static final Logger log = Logger.getLogger("resit");
	protected String objid;
	protected URI serverUrl;

	ResourceIterator() {
	}

	ResourceIterator(URI serverUrl, String objid) {
		this.serverUrl = serverUrl;
		this.objid = objid;
	}

	/**
	 * A negative n leaves out the n parameter, so the server picks the count.
	 */
	public ResourceArray next(int n) throws Exception {
		if (objid != null) {
			URI uri = new URI(serverUrl);

			uri.setQueryParam("objid", objid);
			uri.setQueryParam("op", "next");
			if (n >= 0) {
				uri.setQueryParam("n", Integer.toString(n));
			}

			HashMap results = new HashMap();
			if (SoapProxy.call(uri, results)) {
				Element result = (Element) results.get("result");

				String arraySize = result.getAttributeNS(SoapProxy.NS_SOAP_ENCODING, "arraySize");

				// n is reused here and now holds the count the server returned; for example
				// arraySize="3" gives a three-element array, while "*", a missing attribute or
				// unparsable text gives 0 and an empty array.
				n = 0;
				if (arraySize != null && !arraySize.equals("*")) try {
					n = Integer.parseInt(arraySize);
				} catch (Exception ex) {};
				
				if (n > 0) {
					Document doc = SoapProxy.newDocumentBuilder().newDocument();
					Node n2 = doc.importNode(result, true);
					doc.appendChild(n2);
					return new ResourceArray(doc, n);
				}
			}
			else {
				// Only a SOAP Fault puts "fault" into results; a non-http URI, a non-200 status or
				// a parse error also returns false and falls through to the empty default.
				DSException dse;
				if ((dse = (DSException) results.get("fault")) != null) throw dse;
			}
		}
		return new ResourceArray();
	}

	public Resource getNext() throws Exception {
		if (objid != null) {
			URI uri = new URI(serverUrl);

			uri.setQueryParam("objid", objid);
			uri.setQueryParam("op", "next");

			HashMap results = new HashMap();
			if (SoapProxy.call(uri, results)) {
				Element result = (Element) results.get("result");
				Document doc = SoapProxy.newDocumentBuilder().newDocument();
				Node n = doc.importNode(result, true);
				doc.appendChild(n);

				return new Resource(doc);
			}
			else {
				DSException dse;
				if ((dse = (DSException) results.get("fault")) != null) throw dse;
			}
		}
		return new Resource();
	}

	public int getSize() throws Exception {
		if (objid != null) {
			URI uri = new URI(serverUrl);

			uri.setQueryParam("objid", objid);
			uri.setQueryParam("op", "size");

			HashMap results = new HashMap();
			if (SoapProxy.call(uri, results))
				return SoapProxy.getResultAsInteger(results);
			else {
				DSException dse;
				if ((dse = (DSException) results.get("fault")) != null) throw dse;
			}
		}
		return 0;
	}

	public void close() {
		if (objid != null) {
			try {
				URI uri = new URI(serverUrl);
				uri.setQueryParam("objid", objid);
				uri.setQueryParam("op", "destroy");
				// objid is cleared before the request is sent, so a failed destroy or a later
				// finalize does not send it again.
				objid = null;

				HashMap results = new HashMap();
				SoapProxy.call(uri, results);
			}
			catch (Exception ex) {
				log.error("close: ", ex);
			}
		}
	}

	/**
	 * Fallback for iterators that were never closed explicitly.
	 */
	protected void finalize() {
		if (objid != null) close();
	}
}
