/*
 * Collects a document's hyperlinks one call at a time and sorts them into lists: every link with
 * its element path, links resolving to valid repository files, broken ones, and the rest. Resolved
 * objects are deduplicated by loid. getHyperlinks copies all lists into arrays on a single
 * Hyperlinks instance.
 */
package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultDocumentHyperlinkProcessor implements DocumentHyperlinkProcessor {

	ArrayList allURLsAL = new ArrayList();
	ArrayList methodeURLsAL = new ArrayList();
	ArrayList methodeURLsBrokenAL = new ArrayList();
	ArrayList restURLsAL = new ArrayList();
	ArrayList methodeObjectsAL = new ArrayList();
	ArrayList methodeObjectsURLsAL = new ArrayList();
	ArrayList allURLsContextPathAL = new ArrayList();
	ArrayList methodeObjectsContextPathAL = new ArrayList();
	List<Hyperlink> hyperlinksAL = new ArrayList<Hyperlink>();
	HashSet visited = new HashSet();
	Hyperlinks hyperlinks = new Hyperlinks();


	EomDb db;


	public DefaultDocumentHyperlinkProcessor(EomDb db) {
		this.db = db;
	}




	/**
	 * Each call allocates fresh arrays on the same Hyperlinks instance it returns, so calling it
	 * again after more links changes the earlier result too.
	 */
	public Hyperlinks getHyperlinks() {
		hyperlinksAL.toArray(hyperlinks.hyperlinks = new Hyperlink[hyperlinksAL.size()]);
		allURLsAL.toArray(hyperlinks.allURLs = new String[allURLsAL.size()]);
		methodeURLsAL.toArray(hyperlinks.methodeURLs = new String[methodeURLsAL.size()]);
		methodeURLsBrokenAL.toArray(hyperlinks.methodeURLsBroken = new String[methodeURLsBrokenAL.size()]);
		restURLsAL.toArray(hyperlinks.restURLs = new String[restURLsAL.size()]);
		methodeObjectsAL.toArray(hyperlinks.methodeObjects = new EomDbObject[methodeObjectsAL.size()]);
		allURLsContextPathAL.toArray(hyperlinks.allURLsContextPaths = new String[allURLsContextPathAL.size()]);
		methodeObjectsContextPathAL.toArray(hyperlinks.methodeObjectsContextPaths = new String[methodeObjectsContextPathAL.size()]);
		methodeObjectsURLsAL.toArray(hyperlinks.methodeObjectsURLs = new String[methodeObjectsURLsAL.size()]);
		return hyperlinks;
	}


	/**
	 * Recurses to the topmost element ancestor and appends each tag on the way back: an a inside
	 * body inside html gives "/html/body/a".
	 */
	private StringBuilder getElementPath(Element el, StringBuilder sb) {
		Node p;
		if ((p = el.getParentNode()) != null && p.getNodeType() == Node.ELEMENT_NODE) {
			getElementPath((Element) p, sb);
		}
		sb.append('/').append(el.getTagName());
		return sb;
	}

	public String processHyperlink(String hyperlink, HyperlinkType ht, Element el) {
		Hyperlink hl;
		hyperlinksAL.add(hl = new Hyperlink(hyperlink, ht, el));
		allURLsAL.add(hyperlink);
		String elementsPath = getElementPath(el, new StringBuilder()).toString();
		allURLsContextPathAL.add(elementsPath);
		MethodeURL u = new MethodeURL(hyperlink);

		// Only non-empty, non-fragment links with no scheme or authority are looked up; all
		// others, empty strings included, go to restURLsAL. A lookup that throws counts as broken.
		if (hyperlink.length() > 0 && hyperlink.charAt(0) != '#' && !u.hasScheme() && !u.hasAuthority()) {

			try {
				EomDbObject o = new EomDbObject(db, u);

				if (o.isValidFile()) {
					hl.setEomDbObject(o);
					methodeURLsAL.add(hyperlink);
					String loid = o.getLoid();
					// Only the first link to a given loid adds to the three object lists, which
					// stay parallel by index; methodeURLsAL still gets every valid link.
					if(!visited.contains(loid)){
						visited.add(loid);
						methodeObjectsAL.add(o);

						methodeObjectsURLsAL.add(u.toString());
						methodeObjectsContextPathAL.add(elementsPath);
					}
				} else {
					methodeURLsBrokenAL.add(hyperlink);
				}
			} catch (Exception ex) {
				methodeURLsBrokenAL.add(hyperlink);
			}
		} else {
			restURLsAL.add(hyperlink);
		}

		return null;
	}

}
