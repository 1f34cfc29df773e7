/*
 * Computes sort-key values for a search result item or a web link. It builds an object metadata
 * document and evaluates each key selector against it as an XPath string. The first call fixes the
 * selectors and derives a bitmask of which metadata sections the builder must produce. Later calls
 * reuse that mask even if they pass other selectors, so one instance serves one set of keys; the
 * DOM parser is also shared across calls.
 */
package com.evmefen.eom.query;

import EOM.ObjectInfo;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.Utils;
import EOM._Object;

import com.evmefen.wa.render.WebLink;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.StringUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DefaultSortKeysResolver implements SortKeysResolver 
{
	private static final Logger log = Logger.getLogger("defskr");

	EomDb db;
	DOMParser parser;

	String[] keysSelectors;
	byte mask;

	public DefaultSortKeysResolver(EomDb db) {
		this.db = db;
		parser = new DOMParser();
		// External DTDs are not loaded while parsing metadata; if the feature cannot be set, the
		// error is only logged and construction continues.
		try { parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); }
		catch(Exception ex) { log.error(ex); }
	}

	public String[] getSortKeysValues(Object obj, String[] keysSelectors) 
		throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String, PermissionDenied, RepositoryError
	{
		String[] values = new String[keysSelectors.length];
		// The mask is derived once per instance, from the first selectors seen.
		if (this.keysSelectors == null) {
			this.keysSelectors = keysSelectors;
			mask = 0;
			int pos;
			// metadata sections to build: 1 = sys, 2 = props, 4 = attributes, 8 = tl
			for (int k=0; k<keysSelectors.length; k++) {
				// Example: "/m/sys/props/x" finds "/sys" at 2 and sets bit 1, then finds "/props"
				// after it, giving mask 3. A selector with no "/sys" sets bit 4. Because the test
				// is "> 0", a selector starting with "/sys" also falls to that branch.
				if ((pos=keysSelectors[k].indexOf("/sys")) > 0) {
					mask |= 1;
					// Skip past "/sys" so the "/props" and "/tl" searches only look after it.
					pos += 4;
					if (keysSelectors[k].indexOf("/props", pos) > 0) {
						mask |= 2;
					} else if (keysSelectors[k].indexOf("/tl", pos) > 0) {
						mask |= 8;
					}
				} else {
					mask |= 4;
				}
			}
		}

		_Object ref;
		ObjectInfo oi;
		String path;
		// Reference, info and path come from a result set item or from a web link's linked object.
		// Any other object, or a link with no linked object, leaves all three null before the
		// builder is called.
		if (obj instanceof ResultSetItem) {
			ResultSetItem ri = (ResultSetItem)obj;
			ref = ri.reference;
			oi = ri.info;
			path = Utils.pathToString(ri.file_path);
		} else if (obj instanceof WebLink) {
			WebObject wo = ((WebLink)obj).getLinkedObject();
			if (wo != null) {
				ref = wo.getEomDbObject().getEomObject();
				oi = wo.getObjectInfo();
				path = wo.getPath();
			} else {
				ref = null;
				oi = null;
				path = null;
			}
		} else {
			ref = null;
			oi = null;
			path = null;
		}
		// If the builder returns null, every value stays null.
		Document doc = EomDb.buildDbMetadata(mask, oi, path, null, null, parser, ref);
		if (doc != null) {
			for (int k=0; k<keysSelectors.length; k++) {
				try {
					XPath xp = new DOMXPath(keysSelectors[k]);
					// Each selector is evaluated on its own; a failing one is logged and leaves
					// its slot null while the rest still fill.
					values[k] = xp.stringValueOf(doc).trim();
				} catch(Exception ex) { log.error(ex); }
			}
		}
		
		return values;
	}

}
