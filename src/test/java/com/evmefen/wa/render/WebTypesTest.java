/*
 * Loads web type definitions from a classpath XML resource with no repository, passing null as the
 * second argument. Checks cover zone item types and limits, channel and default templates, and
 * lookup from a repository type name. They also cover subtype checks and template inheritance. The
 * type graph is then rendered as DOT text, which must contain both a zone edge and a supertype
 * edge.
 */
package com.evmefen.wa.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

public class WebTypesTest {

	@Test
	public void webTypesLoadTheirZonesTemplatesAndSupertypes() throws Exception {
		WebTypesImpl wts = new WebTypesImpl(new InputSource(WebTypesTest.class.getResourceAsStream("/webTypes.xml")), null);
		WebType page = wts.getType("page");
		WebZoneType main = page.getZone("main");
		assertEquals("story", main.getItemType().getName());
		assertEquals(5, main.getMaxCount());
		assertEquals("/Templates/page.xsl", page.getDefaultTemplate("web").getPath());
		assertEquals("story", wts.getTypeFromEomType("EOM::CompoundStory").getName());
		WebType gallery = wts.getType("gallery");
		assertTrue(gallery.isSubtypeOf(wts.getType("story")));
		assertFalse(gallery.isSubtypeOf(page));
		// a subtype inherits its supertype's templates
		assertEquals("/Templates/story.xsl", gallery.getDefaultTemplate().getPath());

		// The DOT bytes are decoded as ISO-8859-1. A zone edge starts at the quoted type and zone
		// pair; a supertype edge joins two quoted types.
		String dot = new String(WebTypesGraph.createDotGraph(wts), "ISO-8859-1");
		assertTrue(dot.contains("\"page\":\"main\" -> \"story\";"), dot);
		assertTrue(dot.contains("\"gallery\" -> \"story\";"), dot);
	}
}
