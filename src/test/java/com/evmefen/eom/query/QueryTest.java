/*
 * Tests building, serialising and parsing search queries: trees built in code, the compact text
 * syntax, and the XML form, including round trips between them. trace renders a query's expression
 * tree into a string, so equal traces show that a round trip kept the structure. The last test
 * checks Sorter with several sort keys.
 */
package com.evmefen.eom.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

public class QueryTest {

	static String trace(Query q) {
		StringBuffer sb = new StringBuffer();
		q.getQueryExpr().trace(0, 2, sb);
		return sb.toString();
	}

	@Test
	public void queryBuiltInCodeSerialisesAndParsesBack() {
		Query q = new Query();
		q.setSyntaxVersion((byte) 1);
		// Builds an AND of name = x and an OR. The OR holds Prio > 3 under the SysAttributes path
		// props and a NOT of type = EOM::Story.
		q.setQueryExpr(new AndExpr()
			.pushChild(new QueryTerm("name", "EQ", "x"))
			.pushChild(new OrExpr()
				.pushChild(new QueryTerm("SysAttributes", new String[] { "props", "Prio" }, "GT", new UnsignedIntegerValue(3)))
				.pushChild(new NotExpr().pushChild(new QueryTerm("type", "EQ", "EOM::Story")))));
		q.addWherePath(new WherePath("/Stories", "0", "true"));
		q.addSearchEngineSortKey(new SeSortKey("name", "asc"));
		q.setMaxResultItems(20);
		String xml = q.serialise(null);
		// Worked: the unsigned integer 3 is written padded to ten digits, 0000000003.
		assertTrue(xml.contains("<Prio q:op='GT'>0000000003</Prio>"), xml);
		assertTrue(xml.contains("<q:Path name='/Stories' mode='0' recursive='true'/>"), xml);

		Query back = new Query(xml);
		assertEquals(trace(q), trace(back));
		assertEquals(20, back.getMaxResultItems());
		// Serialising the parsed query gives the same XML text again.
		assertEquals(xml, back.serialise(null));
	}

	@Test
	public void compactSyntaxParsesComparisonsAndArithmetic() throws Exception {
		Query q = new Query();
		// The parser works out 3 + 4 to 7 and turns "not ... < 'm'" into a NOT around an LT term,
		// as the checks below show.
		q.setQueryExpr(new CompactSyntaxParser("sa/Size >= 10 and sa/Prio = 3 + 4 and not o/name < 'm'").parse());
		String xml = q.serialise(null);
		assertTrue(xml.contains("<Size q:op='GE'>10</Size>"), xml);
		assertTrue(xml.contains("<Prio>7</Prio>"), xml);
		assertTrue(xml.contains("<q:NOT>\n<name q:op='LT'>m</name></q:NOT>"), xml);
		// the old syntax parses back too
		assertEquals(trace(q), trace(new Query(xml)));
	}

	@Test
	public void queryParsesXmlOrCompactSyntaxByItsFirstCharacter() {
		Query compact = new Query("sa/Prio = 3 and o/name = 'x'");
		// This string begins with whitespace before its root element and is still read as XML; its
		// tree matches the compact query above.
		Query xml = new Query("\n <EOMSearch xmlns='http://EvmeFen.com/EOM/SearchEngine' xmlns:q='http://EvmeFen.com/EOM/SearchEngine/query'>"
			+ "<q:Query><q:Boolean><q:AND><SysAttributes xmlns=''><Prio>3</Prio></SysAttributes><ObjectInfo xmlns=''><name>x</name></ObjectInfo>"
			+ "</q:AND></q:Boolean></q:Query></EOMSearch>");
		assertTrue(compact.getQueryExpr() instanceof AndExpr);
		assertEquals(trace(compact), trace(xml));
		// a macro that it does not know is left out
		Query unknownMacro = new Query("<EOMSearch xmlns='http://EvmeFen.com/EOM/SearchEngine' xmlns:q='http://EvmeFen.com/EOM/SearchEngine/query'"
			+ " xmlns:qm='http://EvmeFen.com/EOM/SearchEngine/query/macro'><q:Query><q:Boolean><q:AND><SysAttributes xmlns=''><Prio>3</Prio></SysAttributes>"
			+ "<ObjectInfo xmlns=''><name><qm:Later/>x</name></ObjectInfo></q:AND></q:Boolean></q:Query></EOMSearch>");
		// The unknown qm:Later macro is dropped, leaving name = x, the same as the compact query.
		assertEquals(trace(compact), trace(unknownMacro));
		// a similarity to a list without loids serialises as an empty list
		Query noLoids = new Query("<EOMSearch xmlns='http://EvmeFen.com/EOM/SearchEngine' xmlns:q='http://EvmeFen.com/EOM/SearchEngine/query'>"
			+ "<q:Query><q:Boolean><ObjectInfo xmlns=''><loid q:op='SIM'>;</loid></ObjectInfo></q:Boolean></q:Query></EOMSearch>");
		String noLoidsXml = noLoids.serialise(null);
		// Worked: a SIM value of just ";" holds no loids and serialises as an empty element.
		assertTrue(noLoidsXml.contains("<loid q:op='SIM'></loid>"), noLoidsXml);
	}

	@Test
	public void aOneValueCompactTermAndTheTemplateNameSurviveTheXml() throws Exception {
		// The resolver evaluates xpvalues against the DOM <m><Section>Sport</Section></m>. It
		// finds one value, so the term stays a single comparison and no OR is built.
		Query q = new Query("a/ObjectMetadata/Section = xpvalues('/m/Section')".getBytes(), new DefaultQueryResolver(
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<m><Section>Sport</Section></m>"))), null));
		q.getQueryUI().setMetadataTemplateName("story.dtx");
		String xml = q.serialise(null);
		assertTrue(xml.contains("<Section>Sport</Section>") && !xml.contains("<q:OR>"), xml);
		Query back = new Query(xml);
		assertEquals(trace(q), trace(back));
		// The metadata template name set on the query UI comes back from the parsed XML.
		assertEquals("story.dtx", back.getMetadataTemplateName());
	}

	@Test
	public void sorterOrdersByEachKeyInTurn() throws Exception {
		Map<String, String[]> meta = Map.of("a", new String[] { "2", "b" }, "b", new String[] { "10", "a" },
			"c", new String[] { "2", "a" }, "d", new String[] { "1", "z" });
		Object[] objects = { "a", "b", "c", "d" };
		// Worked: prio descending puts b (10) first, then a and c (both 2), then d (1). The name
		// key breaks the tie between a and c: names a for c and b for a, so c comes before a.
		Sorter.sort(objects, new SortKey[] { new SortKey("prio", 'i', false), new SortKey("name", 's') },
			(o, keys) -> meta.get(o));
		assertArrayEquals(new Object[] { "b", "c", "a", "d" }, objects);
		// a value that is not a number sorts as 0
		Object[] notNumber = { "x", "d" };
		// "?" sorts as 0, which is below 1 in descending order, so d comes before x.
		Sorter.sort(notNumber, new SortKey[] { new SortKey("prio", 'i', false) }, (o, keys) -> new String[] { o.equals("x") ? "?" : "1" });
		assertArrayEquals(new Object[] { "d", "x" }, notNumber);
	}
}
