/*
 * Tests helpers in com.evmefen.wa.util by feeding small literal inputs and checking exact outputs.
 * They cover channel filtering of XML content, document splitting at manual marks, URL and path
 * parsing, UTF-8 and hex codecs, metadata round trips and publication channel matching. Each test
 * builds its own inputs and shares no state with the others.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Date;

import org.apache.xerces.parsers.DOMParser;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlHelpersTest {

	@Test
	public void filterXmlContentKeepsTheChannelAndConvertsStyles() throws Exception {
		// For channel web, the paragraphs marked print and !web are dropped, while web, web,print
		// and unmarked ones stay. The cast on the first null picks the overload that takes
		// PageAccessories.
		byte[] out = EomDb.filterXmlContent(("<?xml version='1.0'?><doc><style>p {margin-left: 12}</style>"
			+ "<p channel='web'>a</p><p channel='print'>b</p><p channel='web,print'>c</p><p channel='!web'>d</p><p>e</p></doc>").getBytes("UTF-8"),
			"web", (com.evmefen.css.PageAccessories) null, null, null);
		// The XML declaration is gone and attributes come back double-quoted. The style rule is
		// rewritten one declaration per line, with pt added to the bare value 12.
		assertEquals("<doc><style>p {\nmargin-left: 12pt;\n}\n</style><p channel=\"web\">a</p><p channel=\"web,print\">c</p><p>e</p></doc>",
			new String(out, "UTF-8"));
	}

	@Test
	public void documentSplitCutsAtTheManualMarks() throws Exception {
		DOMParser p = new DOMParser();
		// The empty p with class split is the mark: one goes before it, and two and three after
		// it, with head copied into both parts.
		p.parse(new InputSource(new StringReader("<story><head>H</head><text><p>one</p><p class='split'/><p>two</p><p>three</p></text></story>")));
		DocumentSplitParams params = new DocumentSplitParams();
		params.setRootElementXPath("text");
		Document[] docs = DocumentSplit.split(p.getDocument(), params);
		assertEquals(2, docs.length);
		// endsWith leaves unchecked anything written before the root element.
		assertTrue(Xml.toString(docs[0], false).endsWith("<story><head>H</head><text><p>one</p></text></story>"));
		assertTrue(Xml.toString(docs[1], false).endsWith("<story><head>H</head><text><p>two</p><p>three</p></text></story>"));
		// without marks, a text with no elements stays whole
		p.parse(new InputSource(new StringReader("<story><text>plain</text></story>")));
		docs = DocumentSplit.split(p.getDocument(), params);
		assertEquals(1, docs.length);
		assertTrue(Xml.toString(docs[0], false).endsWith("<story><text>plain</text></story>"));
	}

	@Test
	public void urlsAndPathsParse() throws Exception {
		// The query gives the loid (eomid) and the version (vn), and %20 is decoded by getPath.
		MethodeURL u = new MethodeURL("eomfs://host/Daily/a%20b.xml?eomid=1.2.345&vn=3#frag");
		assertEquals("eomfs", u.getScheme());
		assertEquals("host", u.getAuthority());
		assertEquals("/Daily/a b.xml", u.getPath());
		assertEquals("1.2.345", u.getLoid());
		assertArrayEquals(EomDb.deserialiseLoid("1.2.345"), u.getLoidArray());
		assertEquals(3, u.getVersionNumber());
		assertEquals("frag", u.getRef());
		// After vn is dropped and fa added, toString rebuilds the query as eomid then fa, keeps
		// %20 encoded and keeps the fragment.
		u.removeVersionNumber();
		u.setFormatAlias("lowres");
		assertEquals("eomfs://host/Daily/a%20b.xml?eomid=1.2.345&fa=lowres#frag", u.toString());
		// The receiver is the relative reference and the argument the base: the base's folder
		// /Daily/x, up one level, gives /Daily/y.xml.
		assertEquals("/Daily/y.xml", new URI("../y.xml").resolve(new URI("/Daily/x/z.xml")).getPath());
		assertEquals("/a/b", Path.getFolderPath("/a/b/c.xml"));
		assertEquals("c.xml", Path.getName("/a/b/c.xml"));
		assertEquals("c", Path.getBaseName("c.xml"));
		assertEquals(".xml", Path.getNameExtension("c.xml"));
		// Runs of slashes collapse to one, including the leading run.
		assertEquals("/a/b/c", Path.removeMultipleSlashes("//a///b/c"));
	}

	@Test
	public void codecsRoundTrip() throws Exception {
		String s = "caff\u00e8 \u20ac";
		// The result holds one char per UTF-8 byte: è (U+00E8) becomes C3 A8 and € (U+20AC)
		// becomes E2 82 AC.
		String utf8 = Utf8.unicodeToUtf8(s);
		assertEquals("caff\u00c3\u00a8 \u00e2\u0082\u00ac", utf8);
		assertEquals(s, Utf8.utf8ToUnicode(utf8));
		// narrowToBytes turns those one-byte chars back into bytes for the byte-array overload of
		// utf8ToUnicode.
		assertEquals(s, new String(Utf8.utf8ToUnicode(StringUtil.narrowToBytes(utf8))));
		assertEquals(utf8, StringUtil.toUtf8String(s));
		// The byte -1 prints as ff, so bytes are read unsigned; tohex writes lowercase, while
		// fromhex accepts uppercase.
		assertEquals("00ff10", Hex.tohex(new byte[] { 0, -1, 16 }, 0, 3));
		assertArrayEquals(new byte[] { 0, -1, 16 }, Hex.fromhex("00FF10"));
	}

	@Test
	public void systemAndVirtualMetadata() throws Exception {
		SystemMetadata sm = new SystemMetadata("<props><templateName>t1</templateName><productInfo><name>Daily</name><edition>Main</edition></productInfo></props>");
		assertEquals("t1", sm.getTemplateName());
		// The last publication date is kept per channel and set in milliseconds, the publication
		// date as a Date; both must survive toString and reparsing.
		sm.setLastPubDate("web", 1700000000000L);
		sm.setPubDate(new Date(1600000000000L));
		SystemMetadata back = new SystemMetadata(sm.toString());
		assertEquals(new Date(1700000000000L), back.getLastPubDate("web"));
		assertEquals(new Date(1600000000000L), back.getPubDate());
		// The product and edition come from productInfo in the reparsed metadata.
		PubChannel pc = new PubChannel(back);
		assertEquals("Daily", pc.getProduct());
		assertEquals("Main", pc.getEdition());

		// The &amp; is the XML escape of &; the loid is taken before @5 and the correlation name
		// from RoleName.
		VirtualMetadata vm = new VirtualMetadata("<v><folder_size>7</folder_size><in_bundle/>"
			+ "<cross_loid>eom:/loids/1.2.3@5?RoleName=photo&amp;RoleType=EOM::Correlated</cross_loid></v>");
		assertEquals(7, vm.getFolderSize());
		// An empty in_bundle element reads as true.
		assertTrue(vm.getInBundle());
		CrossCorrelationData ccd = vm.getCrossCorrelationData();
		assertEquals("1.2.3", ccd.getLoid());
		assertEquals("photo", ccd.getCorrelationName());
	}

	@Test
	public void pubChannelsIncludeTheirMoreSpecificChannels() {
		PubChannel[] web = PubChannel.toPubChannelArray("Web/Main");
		// Web/Main is accepted by a list naming it or the more general Web, but not by the sibling
		// Web/Sport or by Print.
		assertTrue(PubChannel.accept(web, "Web", false));
		assertTrue(PubChannel.accept(web, "Web/Main, Print", false));
		assertFalse(PubChannel.accept(web, "Print", false));
		assertFalse(PubChannel.accept(web, "Web/Sport", false));
		// The exclusion !Web/Main wins even though Web alone would accept.
		assertFalse(PubChannel.accept(web, "Web, !Web/Main", false));
		// A #top suffix matches only when the last argument is true.
		assertFalse(PubChannel.accept(web, "Web/Main#top", false));
		assertTrue(PubChannel.accept(web, "Web/Main#top", true));
	}
}
