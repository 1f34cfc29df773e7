/*
 * Builds metadata from a document whose DTD comes from a resolver that returns the DTD constant
 * for any entity. It then reads what the declarations say about each element: type, title, list
 * values, the EM-Extension instruction and how often a child may occur. Finally it sets a value by
 * parent path and element name, and resolves a list name that depends on a value elsewhere in a
 * document.
 */
package com.evmefen.eom.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.StringReader;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.evmefen.wa.util.Dom;

public class MetadataTest {

	/**
	 * Fixed attributes on the declarations carry the metadata: type and title, list-values with a
	 * default, and for Topic a dependency path plus a list name for one Category value.
	 */
	static final String DTD = "<?EM-Extension dtx='meta.dtx'?>\n"
		+ "<!ELEMENT ObjectMetadata (SubTitle?, Title*, Category?)>\n"
		+ "<!ELEMENT SubTitle (#PCDATA)>\n"
		+ "<!ELEMENT Title (#PCDATA)>\n"
		+ "<!ATTLIST Title type CDATA #FIXED 'string' title CDATA #FIXED 'Headline'>\n"
		+ "<!ELEMENT Category (#PCDATA)>\n"
		+ "<!ATTLIST Category type CDATA #FIXED 'list' title CDATA #FIXED 'Category' list-values (news|sport|culture) 'news'>\n"
		+ "<!ELEMENT Topic (#PCDATA)>\n"
		+ "<!ATTLIST Topic list-name-dependency CDATA #FIXED '*/ObjectMetadata/Category' list-name-sport CDATA #FIXED 'SportTopics'>\n";

	@Test
	public void metadataReadsItsDtdAndSetsValuesByXPath() throws Exception {
		Metadata m = MetadataImpl.create(new InputSource(new StringReader(
			"<!DOCTYPE ObjectMetadata SYSTEM 'meta.dtd'><ObjectMetadata><Title>t</Title></ObjectMetadata>")),
			(publicId, systemId) -> new InputSource(new java.io.ByteArrayInputStream(DTD.getBytes("UTF-8"))));
		MetadataInfo info = m.getMetadataInfo();
		assertEquals(MetadataInfo.TYPE_STRING, info.getType("Title"));
		assertEquals("Headline", info.getTitle("Title"));
		assertEquals(MetadataInfo.TYPE_LIST, info.getType("Category"));
		// The enumerated values come first, then the default news once more.
		assertArrayEquals(new String[] { "news", "sport", "culture", "news" }, info.getListValues("Category"));
		assertEquals("dtx='meta.dtx'", info.getEmExtension());
		// Title is zero or more, though SubTitle? holds its name
		assertEquals(3, info.getContentModelFrequency("ObjectMetadata", "Title"));

		// No Category exists yet, and setValue adds it.
		m.setValue("/ObjectMetadata", "Category", "sport");
		assertEquals("sport", m.getDocument().getElementsByTagName("Category").item(0).getTextContent());
		// the list of Topic depends on the value at a path from the root of a transaction's document
		Document pom = Dom.toDocument("<ObjectMetadata><Category>sport</Category></ObjectMetadata>");
		// Category is sport, so the name comes from list-name-sport; the preemptive timeout fails
		// the test if the lookup hangs.
		assertEquals("SportTopics", assertTimeoutPreemptively(Duration.ofSeconds(5),
			() -> info.getListName("Topic", pom.getDocumentElement())));
	}
}
