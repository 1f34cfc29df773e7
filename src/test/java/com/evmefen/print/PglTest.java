/*
 * Reads a sample page layout from the repository and checks its stories, contents, items, layers,
 * spreads and grid link. Loading it again for one edition of a product leaves out the other
 * edition's items and stories. Further tests build the layout through its links to placed stories,
 * and find an image crop in a pgx made by wrapping the layout with a loid and content reference.
 */
package com.evmefen.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.crop.CropInfo;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;

import EOM.RelationshipRoleHelper;
import EOM._Object;

public class PglTest extends RepositoryTestBase {

	/**
	 * Repository path of the sample layout that all three tests read.
	 */
	static final String PGL = "/Daily/Pages/p1.pgl";

	@Test
	public void layoutLoadsItsPartsForAChannel() throws Exception {
		EomDb db = login("ann", "secret");
		byte[] buf = db.getContentByPath(PGL);
		PglImpl all = new PglImpl();
		all.load(buf, false);
		assertEquals(2, all.getStories().length);
		assertEquals(3, all.getContent("c1").getItems().length);
		assertEquals(2, all.getLayers().length);
		assertEquals(2, all.getSpreads()[0].getPages().length);
		assertEquals(2, all.getNumberOfPages());
		assertEquals("/SysConfig/grid.xml", all.getGridHref());
		assertEquals("sh1", all.getItem("i1").getShapeRef());
		assertEquals("200", all.getProperty("sh1").getAttribute("width"));
		// Serialising writes items back with format, channel and id attributes, and the output
		// doubles as the failure message.
		assertTrue(all.serialise(new StringBuffer()).toString().contains("<item format=\"Body\" channel=\"Daily/Main\" id=\"i2\"></item>"), all.serialise(new StringBuffer()).toString());
		// read locally: no repository for its grid, and a bad layout is logged
		assertNull(all.getGridProperty());
		assertEquals("/SysConfig/grid.xml", all.getGridHref());
		// The call must return without throwing, so a truncated layout does not fail the test.
		new PglImpl().load("<pgl><stories>".getBytes(), false);

		// the Main edition of Daily: the Local items and stories are left out
		PglImpl main = new PglImpl();
		// The product and edition set before load decide which parts load keeps: with Main only,
		// c1 drops from three items to two and i3 is gone.
		main.init(db, null, null, "Daily", new String[] { "Main" });
		main.load(buf, false);
		assertEquals(1, main.getStories().length);
		assertEquals(2, main.getContent("c1").getItems().length);
		assertNull(main.getItem("i3"));
	}

	@Test
	public void layoutFromTheRepositoryFindsItsStories() throws Exception {
		EomDb db = login("ann", "secret");
		_Object pgl = db.getEomDbObjectByPathOrLoidOrUuid(PGL).getEomObject();
		_Object story = db.getEomDbObjectByPathOrLoidOrUuid("/Daily/Sport/match.xml").getEomObject();
		// A link named c1@Daily/Main ties the layout's content c1 to the story for that edition,
		// and create then follows it to the linked object.
		RelationshipRoleHelper.narrow(pgl.obtain_role(PglImpl.RT_PRINT_PAGE_LINKS, PglImpl.RN_XSMILE_LINK))
			.link(RelationshipRoleHelper.narrow(story.obtain_role(PglImpl.RT_PRINT_PAGE_LINKED, "c1@Daily/Main")));

		Pgl layout = PglImpl.create(db, pgl, "Daily", new String[] { "Main" }, true);
		assertEquals("match.xml", layout.getContent("c1").getLinkedObjects()[0].getEomDbObject().getName());
		// the sample layout stands on page pg1 of the Main edition
		assertEquals("Main", layout.getEditions().get("pg1").getName());
		EomDbObject[] placed = PglHelper.getPlacedObjects(db, pgl);
		assertEquals("/Daily/Sport/match.xml", placed[0].getPath());
		PglStory[] stories = PglHelper.getStories(db, pgl, "Daily", new String[] { "Main" });
		assertEquals("match", stories[0].getName());
		// No story is linked for the Local edition, so the lookup returns an empty array.
		assertEquals(0, PglHelper.getStories(db, pgl, "Daily", new String[] { "Local" }).length);
	}

	@Test
	public void pgxFindsTheCropOfAnImage() throws Exception {
		EomDb db = login("ann", "secret");
		PglImpl pgx = new PglImpl();
		// The XML declaration is stripped and the layout wrapped in a pgx element, and its root
		// gets a loid and sref so it reads as a placed layout.
		pgx.loadPgx(("<pgx>" + new String(db.getContentByPath(PGL), "UTF-8").replaceFirst("<\\?xml[^>]*>", "")
			.replace("<pgl ", "<pgl loid='1.0.99' sref='c1' ") + "</pgx>").getBytes("UTF-8"));
		PgxSearchData sd = new PgxSearchData();
		sd.setContentId("c1");
		sd.setContentItemId("i1");
		sd.setPtUnit("postscript");
		sd.setImageSystemMetadata(new SystemMetadata("<props><imageInfo><ptWidth>400</ptWidth><ptHeight>300</ptHeight></imageInfo></props>"));
		// The image is 400 by 300 points, and the crop found for item i1 of content c1 is half
		// that width with a y translation of 20.
		CropInfo ci = new Pgx(pgx.getPgxPglArray(), null).searchCropInfo(sd);
		assertEquals(400, ci.getSourceDimension().getWidth(), 1e-9);
		assertEquals(200, ci.getCropDimension().getWidth(), 1e-9);
		assertEquals(20, ci.getTransform().getTranslateY(), 1e-9);
	}
}
