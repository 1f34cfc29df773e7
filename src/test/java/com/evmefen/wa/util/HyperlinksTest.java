/*
 * Tests finding and rewriting hyperlinks in an XML document stored in the test repository, using
 * the document's dtx definition to find where the links are. The sample preview.xml holds one
 * relative link to match.xml and one external web link. The tests list those links, handle a link
 * to a missing object, and rewrite hrefs both in a parsed DOM and in a byte stream.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.evmefen.RepositoryTestBase;
import com.evmefen.dtx.DtxCache;
import com.evmefen.eom.EomEntityResolver;

public class HyperlinksTest extends RepositoryTestBase {

	static final String PREVIEW = "/Daily/Sport/preview.xml";

	@Test
	public void hyperlinksAreFoundByTheDocumentsDtx() throws Exception {
		EomDb db = login("ann", "secret");
		byte[] buf = db.getContentByPath(PREVIEW);
		// Finds two links. getRestURLs holds the one that is not a repository object, and the
		// relative match.xml link resolves against the preview path.
		Hyperlinks h = db.getHyperlinks(buf, new URI(PREVIEW), null);
		assertEquals(2, h.getAllURLs().length);
		assertArrayEquals(new String[] { "http://www.example.com/more" }, h.getRestURLs());
		assertEquals("/Daily/Sport/match.xml", h.getMethodeObjects()[0].getPath());

		List<String> seen = new ArrayList<String>();
		// The callback receives the url, path, namespace, local name, qualified name and
		// attributes. The repository link is reported as match.xml with a uuid query.
		db.processHyperlinks(buf, new URI(PREVIEW), null, null, (url, path, ns, ln, qn, atts) -> seen.add(ln + " " + url), false);
		assertEquals(2, seen.size());
		assertTrue(seen.get(0).startsWith("a match.xml?uuid="));

		// a link first met in an element of another channel is still found where the channel is wanted
		byte[] web = new String(buf, "UTF-8").replace("<text>", "<text><p channel=\"Web\"><a href=\"http://www.example.com/more\"/></p>").getBytes("UTF-8");
		assertArrayEquals(new String[] { "http://www.example.com/more" }, db.getHyperlinks(web, new URI(PREVIEW), "Daily").getRestURLs());
	}

	@Test
	public void aLinkToAMissingObjectIsBrokenAndTheLoidStillFindsAnObject() throws Exception {
		EomDb db = login("ann", "secret");
		String missing = "gone.xml?uuid=00000000-0000-0000-0000-000000000001";
		// Inserts an empty link to the missing object before the first existing link.
		byte[] buf = new String(db.getContentByPath(PREVIEW), "UTF-8").replace("<a href=\"", "<a href=\"" + missing + "\"/><a href=\"").getBytes("UTF-8");
		Hyperlinks h = db.getHyperlinks(buf, new URI(PREVIEW), null);
		// The missing object's link is reported as broken, and the match.xml link still resolves.
		assertArrayEquals(new String[] { missing }, h.getMethodeURLsBroken());
		assertEquals("/Daily/Sport/match.xml", h.getMethodeObjects()[0].getPath());

		String loid = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml").getLoid();
		// Adding eomid with match's loid lets the object be found even though the name and uuid
		// point nowhere.
		assertEquals("/Daily/Sport/match.xml", new EomDbObject(db, new MethodeURL(missing + "&eomid=" + loid)).getPath());
	}

	@Test
	public void hyperlinksAreRewrittenInDocumentsAndStreams() throws Exception {
		EomDb db = login("ann", "secret");
		byte[] buf = db.getContentByPath(PREVIEW);
		DOMParser p = new DOMParser();
		p.parse(new InputSource(new ByteArrayInputStream(buf)));
		Document doc = p.getDocument();
		MethodeURL base = new MethodeURL(PREVIEW);
		assertEquals(2, DtxCache.getEmDtdExt(doc, base, db).getContentItemNames().size());
		// The callback returns null for http links, which keeps them unchanged, and a new href for
		// the others.
		new DocumentHyperlinksVisitor(null).visit(doc, base, db,
			(href, ht, el) -> href.startsWith("http:") ? null : "/resolved/" + new MethodeURL(href).getPath());
		assertEquals("/resolved/match.xml", doc.getElementsByTagName("a").item(0).getAttributes().getNamedItem("href").getNodeValue());
		assertEquals("http://www.example.com/more", doc.getElementsByTagName("a").item(1).getAttributes().getNamedItem("href").getNodeValue());

		InputSource is = new InputSource(new ByteArrayInputStream(buf));
		is.setSystemId(PREVIEW);
		// The converter takes the stream with its system id, resolves entities through the
		// repository, and returns UTF-8 bytes. The URI callback rewrites only links without a
		// scheme.
		String out = new String(EmHyperlinksConverter.processHyperlinks(is, new EomEntityResolver(db), new HashMap(),
			(uri, ht) -> uri.hasScheme() ? null : new URI("/web/" + uri.getPath() + ".html")), "UTF-8");
		assertTrue(out.contains("<a href=\"/web/match.xml.html\">"), out);
		assertTrue(out.contains("<a href=\"http://www.example.com/more\">"), out);
	}
}
