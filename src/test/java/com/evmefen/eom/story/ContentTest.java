/*
 * Checks how story content is resolved and merged for a channel. ContentResolver keeps the
 * elements and styles meant for a publication channel, and StoryMerger merges a bundle for a
 * chosen channel. The last test resolves template variables in a document from a repository
 * object, and expands query placeholders from a document and the session. The expected texts of
 * the merge test come from the repository fixture.
 */
package com.evmefen.eom.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.evmefen.RepositoryTestBase;
import com.evmefen.css.InternalStyles;
import com.evmefen.eom.metadata.TemplateVariablesResolver;
import com.evmefen.eom.query.DefaultQueryResolver;
import com.evmefen.eom.query.Query;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.PubChannel;

public class ContentTest extends RepositoryTestBase {

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void contentIsResolvedAndMergedForAChannel() throws Exception {
		EomDb db = login("ann", "secret");
		Document doc = parse("<doc><p channel='Daily'>all</p><p channel='Daily/Local'>local</p><p channel='Weekly'>weekly</p>"
			+ "<h altid='a1' channel='Daily'>generic</h><h altid='a1' channel='Daily/Main'>main</h><q channel=', Daily'>lead</q></doc>");
		// For Daily/Main, Daily content is kept while Daily/Local and Weekly are dropped; of the
		// two a1 alternatives, only the Daily/Main one survives, and the list ", Daily" still
		// names Daily.
		ContentResolver cr = new ContentResolver(new PubChannel[] { new PubChannel("Daily/Main") }, false, null).resolve(doc, null, null);
		String s = new String(cr.getContentBytes(), "UTF-8");
		assertTrue(s.contains("<p channel=\"Daily\">all</p>"), s);
		assertTrue(!s.contains("local") && !s.contains("weekly") && !s.contains("generic") && s.contains("main") && s.contains("lead"), s);

		StoryMerger merger = new StoryMerger(StoryImpl.create(db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Bundles/derby")));
		merger.selectStoryChannels(new String[] { "Daily/Local" }, false);
		merger.mergeChannels();
		String merged = com.evmefen.wa.util.Xml.toString(merger.getMergedDocument(), false);
		assertTrue(merged.contains("All editions.") && !merged.contains("Not local."), merged);
	}

	@Test
	public void resolvingKeepsOnlyTheStylesOfTheChannel() throws Exception {
		Document doc = parse("<?xml-stylesheet type='text/css' href='#s1' channel='Daily'?><?xml-stylesheet type='text/css' href='#s2' channel='Weekly'?>"
			+ "<doc><style id='s1'>p {color: red}</style><style id='s2'>p {color: blue}</style><p>x</p></doc>");
		// Daily/Local falls under Daily, so only the stylesheet in style s1 is kept, and the
		// Weekly one in s2 goes.
		ContentResolver cr = new ContentResolver(new PubChannel("Daily/Local")).resolve(doc, new InternalStyles(doc, true), null);
		// The merged CSS of what remains; null and false are passed as is.
		String css = cr.getInternalStyles().getMergedCss(null, false).serialise(new StringBuffer()).toString();
		assertTrue(css.contains("red") && !css.contains("blue"), css);
	}

	@Test
	public void templateVariablesAndQueryTemplatesAreResolved() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbObject o = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml");
		// %Today must give fourteen digits, and %Today%+01 must sort after it; substr with /,+1,-1
		// takes "/Daily/Sport" from the path "/Daily/Sport/match.xml"; the creator of the fixture
		// story is system.
		Document doc = parse("<m><d>%Today</d><t>%Today%+01</t><p>%ObjectPath</p><c>%ObjectCreator</c><s>%ObjectPath%substr:/,+1,-1</s></m>");
		new TemplateVariablesResolver(o, o.getInfo()).resolveVariables(doc);
		assertTrue(Pattern.matches("\\d{14}", doc.getElementsByTagName("d").item(0).getTextContent()));
		assertTrue(doc.getElementsByTagName("t").item(0).getTextContent().compareTo(doc.getElementsByTagName("d").item(0).getTextContent()) > 0);
		assertEquals("/Daily/Sport/match.xml", doc.getElementsByTagName("p").item(0).getTextContent());
		assertEquals("system", doc.getElementsByTagName("c").item(0).getTextContent());
		assertEquals("/Daily/Sport", doc.getElementsByTagName("s").item(0).getTextContent());

		// $myself becomes the logged-in user, ann, and xpvalues('/m/prio') yields one value for
		// each matching node, so both 3 and 5 appear.
		Query q = new Query("o/creator = $myself and sa/Prio = xpvalues('/m/prio')".getBytes(),
			new DefaultQueryResolver(parse("<m><prio>3</prio><prio>5</prio></m>"), db.getSession()));
		String xml = q.serialise(null);
		assertTrue(xml.contains("<creator>ann</creator>"), xml);
		assertTrue(xml.contains("<Prio>3</Prio>") && xml.contains("<Prio>5</Prio>"), xml);
	}
}
