/*
 * Exercises the render helper against the repository the base class provides. A helper built from
 * a login finds one story by path, UUID, LOID and IOR, reads its metadata and its raw and filtered
 * content, and records publication. A second test writes a page layout, places the story in a
 * zone, and checks the link from both ends. It then rebuilds the container from the page data
 * alone. A third test pipes a format through a shell command that reads and writes the files named
 * by the ${in} and ${out} placeholders.
 */
package com.evmefen.wa.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

public class WebRenderTest extends RepositoryTestBase {

	static final String MATCH = "/Daily/Sport/match.xml";

	@Test
	public void helperFindsWebObjectsAndReadsThem() throws Exception {
		EomDbHelper dbh = EomDbHelperFactory.create(login("ann", "secret"));
		WebTypes wts = dbh.loadWebTypes("/SysConfig/webTypes.xml");
		WebObject wo = dbh.getWebObjectByPath(MATCH);
		assertEquals("story", wo.getWebType().getName());
		assertEquals(MATCH, dbh.getWebObjectByUuid(wo.getUuid()).getPath());
		assertEquals(MATCH, dbh.getWebObjectByLoid(wo.getLoid()).getPath());
		// A helper created from just the session's IOR string, not the session object, must still
		// resolve the object's IOR to the same path.
		assertEquals(MATCH, EomDbHelperFactory.create(dbh.getSessionIOR()).getWebObjectByIOR(wo.getObjectIOR()).getPath());
		assertEquals("Derby day", Dom.evaluateXPathToString(wo.getMetadata(), "/dbMetadata/ObjectMetadata/Title"));
		assertTrue(new String(wo.getContent(), "UTF-8").contains("one all"));
		// The "web" filter with a null second argument must wrap the story in a doc with a
		// headline. The failure message prints the filtered output, so a mismatch shows what came
		// out.
		assertTrue(new String(wo.getFilteredContent("web", null), "UTF-8").contains("<doc><headline>Derby day</headline>"), new String(wo.getFilteredContent("web", null), "UTF-8"));

		// Publication state is kept in the repository, not in this instance. Before setPublished
		// the object needs publishing; a freshly fetched copy afterwards does not.
		assertTrue(wo.needsPublication("web"));
		wo.setPublished("web");
		assertFalse(dbh.getWebObjectByPath(MATCH).needsPublication("web"));
		// One setPublished call leaves exactly one t element in the WebPub usage tickets.
		assertEquals(1, wo.getUsageTickets("WebPub").getElementsByTagName("t").getLength());

		// With the "-name" key, preview.xml is listed before match.xml, so the order runs from the
		// highest name down.
		WebObject[] listed = EomDbHelperImpl.listFolder(dbh, "/Daily/Sport", "-name");
		assertEquals("preview.xml", listed[0].getObjectInfo().name);
		assertEquals("match.xml", listed[1].getObjectInfo().name);
		assertTrue(wts.getType("story") != null);
	}

	@Test
	public void pagesShowTheirZonesAndObjectsTheirPages() throws Exception {
		EomDb db = login("ann", "secret");
		EomDbHelperImpl dbh = (EomDbHelperImpl) EomDbHelperFactory.create(db);
		Dwp dwp = new Dwp();
		dwp.create(db, "/Daily/front.dwp", "EOM::WebPage");
		dwp.getFile().unlock();
		// The written content declares zone main and one layout element for it at sequence 1; the
		// later load places into that element.
		new EomDbObject(db, dwp.getFile()).writeContent("<dwp><zone name='main'/><l><e partPageName='main' sequence='1'/></l></dwp>".getBytes());
		Dwp loaded = new Dwp();
		loaded.load(db, "/Daily/front.dwp");
		loaded.placeObject(MATCH, "main", 1);
		// saveLinks stores the placed link in the repository, so the helper lookups below can see
		// it from both sides.
		loaded.saveLinks();

		WebObjectImpl page = (WebObjectImpl) dbh.getWebObjectByPath("/Daily/front.dwp");
		assertTrue(page.isWebContainer());
		assertEquals(MATCH, page.getZone("main").getLinks()[0].getLinkedObject().getPath());
		WebObject match = dbh.getWebObjectByPath(MATCH);
		assertEquals("/Daily/front.dwp", match.getParentContainers()[0].getPath());
		assertEquals(1, match.getParentLinks()[0].getPosition());

		// a page as its data says it, without the repository
		WebPageData pd = loaded.getPageData();
		// placeLinks(false) puts the loaded links into their zones before the container is built
		// from the page data.
		pd.placeLinks(false);
		assertEquals("main", new WebContainerImpl(page, pd).getZone("main").getName());
	}

	@Test
	public void formatsAreFilteredWithAScript() throws Exception {
		EomDbHelper dbh = EomDbHelperFactory.create(login("ann", "secret"));
		WebObjectImpl wo = (WebObjectImpl) dbh.getWebObjectByPath(MATCH);
		// sh -c runs tr with $0 and $1 bound to the values substituted for ${in} and ${out}. The
		// uppercased output file becomes the returned bytes.
		byte[] out = wo.filterFormatWithScript(null, false, new String[] { "sh", "-c", "tr a-z A-Z < \"$0\" > \"$1\"", "${in}", "${out}" });
		assertTrue(new String(out, "UTF-8").contains("<HEADLINE>DERBY DAY</HEADLINE>"));
	}
}
