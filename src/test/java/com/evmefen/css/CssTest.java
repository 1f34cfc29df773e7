/*
 * Exercises the CSS code from end to end. It parses a stylesheet and serialises it back, matches
 * selectors against DOM elements, writes rules into style attributes and converts values for the
 * web channel through the page accessories. Documents come from the local parse helper, which uses
 * the JDK's DOM builder with default settings, so an attribute named id is not of ID type unless a
 * test marks it. Each use of the accessories loads them fresh from pageAccessories.cfg on the test
 * classpath.
 */
package com.evmefen.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CssTest {

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static PageAccessoriesImpl sampleAccessories() throws Exception {
		PageAccessoriesImpl pacc = new PageAccessoriesImpl();
		// Loads from pageAccessories.cfg at the root of the test classpath, where the named
		// colours and border styles that the converter tests resolve are looked up; the null
		// second argument is passed as is.
		pacc.load(new InputSource(CssTest.class.getResourceAsStream("/pageAccessories.cfg")), null);
		return pacc;
	}

	@Test
	public void stylesheetParsesAndSerialisesBack() {
		CssStylesheet css = new CssParser().parseStylesheet(
			"p.note > em:first-child, #t1 {color: #FF0000; margin: 1.50pt 2px 0 ; font-family: 'A \\'B\\'', serif; background: url(x.png)}\n"
			+ "h1:first-letter {font-size: system-color('Red', 50%)}");
		String s = css.serialise(new StringBuffer()).toString();
		// The serialiser normalises: no spaces around the child combinator, hex colours in lower
		// case, 1.50pt shortened to 1.5pt, the space before a semicolon dropped, list values
		// joined by a bare comma, url arguments quoted, and each declaration on its own line.
		assertEquals("p.note>em:first-child, #t1 {\n"
			+ "color: #ff0000;\nmargin: 1.5pt 2px 0;\nfont-family: 'A \\'B\\'',serif;\nbackground: url('x.png');\n}\n"
			+ "h1:first-letter {\nfont-size: system-color('Red',50%);\n}", s);
		// the serialised form parses to the same text again
		assertEquals(s, new CssParser().parseStylesheet(s).serialise(new StringBuffer()).toString());
	}

	@Test
	public void selectorsMatchElements() throws Exception {
		Document doc = parse("<doc><p class='a note'><em id='x'>1</em><em>2</em></p><div><em>3</em></div></doc>");
		Element em1 = (Element) doc.getElementsByTagName("em").item(0);
		Element em2 = (Element) doc.getElementsByTagName("em").item(1);
		Element em3 = (Element) doc.getElementsByTagName("em").item(2);
		// em1 is the first child of a p whose class list includes note, so it matches; em2 is the
		// second child and fails :first-child.
		assertSame(em1, new CssParser().matchSelector("p.note > em:first-child", em1));
		assertNull(new CssParser().matchSelector("p.note > em:first-child", em2));
		// em2 is the last em within its p, and that p is inside doc, so the descendant selector
		// matches.
		assertSame(em2, new CssParser().matchSelector("doc em:last-of-type", em2));
		// em3 sits in a div and has no p ancestor.
		assertNull(new CssParser().matchSelector("p em", em3));
		assertSame(em1, new CssParser().matchSelector("*#x", em1));
		// The p's class is "a note"; |= needs the value to equal note or to start with note
		// followed by a hyphen, so it fails.
		assertNull(new CssParser().matchSelector("[class|=note]", (Element) em1.getParentNode()));
	}

	@Test
	public void idRulesetOfAnotherElementDoesNotEndTheSheet() throws Exception {
		CssStylesheet css = new CssParser().parseStylesheet("#a {color:red} p {margin:0}");
		// Iteration 0 applies the sheet to the p with id a and expects both rules in its style;
		// iteration 1 applies it to the root and checks the second p, which only the p rule
		// matches.
		for (int i = 0; i < 2; i++) {
			// A fresh document each time, since applyTo writes style attributes into it.
			Document doc = parse("<r><p id='a'/><p/></r>");
			Element pa = (Element) doc.getElementsByTagName("p").item(0);
			// Without a DTD the id attribute is not of ID type; marking it lets the document find
			// the element by id.
			pa.setIdAttribute("id", true);
			css.applyTo(i == 0 ? pa : doc.getDocumentElement(), doc);
			assertEquals(i == 0 ? "color:red;margin:0;" : "margin:0;", ((Element) doc.getElementsByTagName("p").item(i)).getAttribute("style"));
		}
	}

	@Test
	public void converterForWebResolvesColorsSpacingAndLengths() throws Exception {
		StyleConverterForWeb sconv = new StyleConverterForWeb(sampleAccessories());
		String out = new String(sconv.convert(("p {color: system-color('Brand Red', 50%); letter-spacing: 50;"
			+ " margin-left: 12; border-top-style: 'Hairline'; text-underline-mode: x}").toCharArray()));
		// Bare numbers get units: letter-spacing 50 turns into 0.05em and margin-left 12 into
		// 12pt. The named colour and the 'Hairline' style are looked up in the accessories, and
		// text-underline-mode does not appear in the output.
		assertEquals("p {\ncolor: #e37f7f;\nletter-spacing: 0.05em;\nmargin-left: 12pt;\nborder-top-style: dotted;\n}\n", out);
	}

	@Test
	public void internalStylesBecomeStyleAttributes() throws Exception {
		Document doc = parse("<?xml-stylesheet type='text/css' href='#s1' channel='web'?>"
			+ "<doc><style id='s1'><![CDATA[#a {color: red} [csl=\"h\"]:first-letter {font-size: 2em}]]></style>"
			+ "<p id='a'>x</p><p csl='h'>y</p></doc>");
		InternalStyles is = new InternalStyles(doc, false);
		is.toStyleAttribute(doc, null, false);
		Element p1 = (Element) doc.getElementsByTagName("p").item(0);
		Element p2 = (Element) doc.getElementsByTagName("p").item(1);
		// The id rule lands on the first p; for the second p, the pseudo-element rule is kept
		// inside its style attribute as a nested block.
		assertEquals("color:red;", p1.getAttribute("style"));
		assertEquals(":first-letter{font-size:2em;}", p2.getAttribute("style"));
		// Once its rules are applied, the style element is removed from the document.
		assertEquals(0, doc.getElementsByTagName("style").getLength());
	}

	@Test
	public void internalCssIndexesRulesById() throws Exception {
		InternalCss.Rules rules = new InternalCss(new StyleConverterForWeb(sampleAccessories()))
			.load("#t1 {margin-top: 3} #t2 {color: 'x'; border-left-style: 'Hairline'} #t4 {margin: 1 2}");
		// A single bare number gets pt, so 3 becomes 3pt.
		assertEquals("margin-top:3pt;", rules.getRuleset("t1"));
		// The two-value margin keeps its bare numbers.
		assertEquals("margin:1 2;", rules.getRuleset("t4"));
		// 'Hairline' maps to dotted, while the unknown colour string 'x' passes through unchanged.
		assertEquals("color:'x';border-left-style:dotted;", rules.getRuleset("t2"));
		// An id with no rule yields the empty string.
		assertEquals("", rules.getRuleset("t3"));
		// load is public, and so is what it returns
		assertTrue(Modifier.isPublic(InternalCss.Rules.class.getModifiers()));
	}
}
