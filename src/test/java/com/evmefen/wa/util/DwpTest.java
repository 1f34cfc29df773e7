/*
 * Drives the page layout class against the test repository. A page is created with a fixed layout,
 * objects are placed in part pages, and the links are saved and reloaded. The reloaded page is
 * turned into page data and copied to another page. Another test moves a link from a part page to
 * candidates, then to orphans, and unlinks it. The last test checks an element's room without the
 * repository.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.wa.render.WebPageData;

public class DwpTest extends RepositoryTestBase {

	static final String MATCH = "/Daily/Sport/match.xml";
	static final String PREVIEW = "/Daily/Sport/preview.xml";
	/**
	 * One zone element but two layout elements, main with maxItems 3 and side with none. Page data
	 * later reports two zones, and side can be fetched by name.
	 */
	static final String LAYOUT = "<dwp pageTemplate='/Templates/page.xsl'><zone name='main' fillMode='manual'/>"
		+ "<layout><e partPageName='main' sequence='1' maxItems='3'/><e partPageName='side' sequence='1'/></layout></dwp>";

	/**
	 * The file is created and written through one instance. The returned instance is loaded fresh
	 * from the path, so it sees the written layout.
	 */
	static Dwp newPage(EomDb db, String path) throws Exception {
		Dwp dwp = new Dwp();
		dwp.create(db, path, "EOM::WebPage");
		dwp.getFile().unlock();
		new EomDbObject(db, dwp.getFile()).writeContent(LAYOUT.getBytes());
		Dwp loaded = new Dwp();
		assertTrue(loaded.load(db, path));
		return loaded;
	}

	@Test
	public void objectsArePlacedSavedAndReloaded() throws Exception {
		EomDb db = login("ann", "secret");
		Dwp dwp = newPage(db, "/Daily/home.dwp");
		assertTrue(dwp.placeObject(MATCH, "main", 1));
		assertTrue(dwp.placeObject(PREVIEW, "side", 1));
		assertTrue(dwp.saveLinks());

		Dwp reloaded = new Dwp();
		assertTrue(reloaded.load(db, "/Daily/home.dwp"));
		DwpLink[] main = reloaded.getPartPage("main").getObjects();
		assertEquals(1, main.length);
		assertEquals("main", main[0].getPartPage());
		assertEquals(1, main[0].getPosition());
		// toString serializes a link as XML with a current element holding its part page and
		// position.
		assertTrue(main[0].toString().contains("<current><partPage>main</partPage><position>1</position>"));
		assertEquals("match.xml", main[0].getLinkedObjectInfo().name);

		WebPageData pd = reloaded.getPageData();
		pd.placeLinks(false);
		assertEquals("/Templates/page.xsl", pd.getPageTemplate());
		assertEquals(2, pd.getZones().length);
		assertEquals("preview.xml", pd.getZone("side").getZoneElements()[0].getLinks()[0].getLinkedObjectInfo().name);

		// a copy has the same content and links
		Dwp copy = new Dwp();
		copy.create(db, "/Daily/copy.dwp", "EOM::WebPage");
		copy.getFile().unlock();
		// copyFrom reads the saved page through a wrapper opened with true. Reloading the copy
		// shows the links came across too.
		assertTrue(copy.copyFrom(new EomDbObject(db, "/Daily/home.dwp", true)));
		Dwp copied = new Dwp();
		assertTrue(copied.load(db, "/Daily/copy.dwp"));
		assertEquals("preview.xml", copied.getPartPage("side").getObjects()[0].getLinkedObjectInfo().name);
	}

	@Test
	public void linksGoToCandidatesAndOrphansAndAreUnlinked() throws Exception {
		EomDb db = login("ann", "secret");
		Dwp dwp = newPage(db, "/Daily/second.dwp");
		assertTrue(dwp.placeObject(MATCH, "main", 1));
		DwpLink link = dwp.getPartPage("main").getObjects()[0];
		// toCandidates removes the link from its part page. toOrphans then takes it out of
		// candidates, after which getCandidates returns null rather than an empty array.
		dwp.toCandidates(link);
		assertEquals(0, dwp.getPartPage("main").getObjects().length);
		assertEquals(link, dwp.getCandidates()[0]);
		dwp.toOrphans(link);
		assertNull(dwp.getCandidates());
		assertEquals(link, dwp.getOrphans()[0]);
		dwp.unlinkOrphans();
		// After unlinkOrphans and saveLinks, a reload shows no placed objects and no candidates.
		assertTrue(dwp.saveLinks());

		Dwp reloaded = new Dwp();
		assertTrue(reloaded.load(db, "/Daily/second.dwp"));
		assertEquals(0, reloaded.getPartPage("main").getObjects().length);
		assertNull(reloaded.getCandidates());
		// The stored object name has the same length as second.dwp.
		assertEquals(0, db.getEomDbObjectByPathOrLoidOrUuid("/Daily/second.dwp").getEomObject().get_object_info().name.length() - "second.dwp".length());
	}

	@Test
	public void anElementWithoutMaxItemsHasRoomBesideAnEmbargoedLink() {
		Dwp.PartPageElement e = new Dwp.PartPageElement(1);
		DwpLink embargoed = new DwpLink();
		embargoed.setLinkedObjectIsEmbargoed(true);
		// Without maxItems, the embargoed link does not use up the element, so it still has room.
		// mergeAutoPlaced with a new link is expected to return 2.
		assertTrue(e.appendLink(embargoed, false));
		assertTrue(e.hasRoom());
		assertEquals(2, e.mergeAutoPlaced(new DwpLink(), 1, 0));
	}
}
