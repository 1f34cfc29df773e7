/*
 * Links the product plan to its Main and Local editions once before the tests. The tests then read
 * the product's pxp pages, shapes and an image crop. They also merge the stories of one group on a
 * pxp page into the longer story, both from a single pxp file and across the whole product.
 */
package com.evmefen.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.print.pxp.PxpCropData;
import com.evmefen.print.pxp.PxpEdition;
import com.evmefen.print.pxp.PxpFile;
import com.evmefen.print.pxp.PxpPage;
import com.evmefen.print.pxp.PxpProduct;
import com.evmefen.print.pxp.PxpShape;
import com.evmefen.print.pxp.PxpStory;
import com.evmefen.wa.render.EomDbHelperFactory;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;

import EOM._Object;

public class PxpTest extends RepositoryTestBase {

	/**
	 * Wraps the logged-in database in a helper to reach objects as web objects by path.
	 */
	static WebObject web(EomDb db, String path) throws Exception {
		return EomDbHelperFactory.create(db).getWebObjectByPath(path);
	}

	/**
	 * Imports a UTF-8 string as a new object in the folder and returns it.
	 */
	static EomDbObject put(EomDb db, String folder, String name, String content) throws Exception {
		db.getFolder(null, folder, true);
		return db.importObject(null, folder, name, new ByteArrayInputStream(content.getBytes("UTF-8")), 0, false, false);
	}

	/** links the plan to both editions, as the planning tool does */
	@BeforeAll
	static void linkEditions() throws Exception {
		EomDb db = login("ann", "secret");
		_Object prp = PrintProductTest.object(db, "/Daily/Plan/daily.prp");
		PrintProductTest.link(prp, PrintProductTest.object(db, "/Daily/Plan/main.prx"), "e1@/Main");
		PrintProductTest.link(prp, PrintProductTest.object(db, "/Daily/Plan/local.prx"), "e2@/Main/Local");
	}

	/** a pxp page with two stories of one group: a short one placing its title, a long one placing its body */
	static String page(EomDb db, String edition, String stars) throws Exception {
		// The dtx names the two content items the stories hold, title and body.
		put(db, "Daily/Sport", "art.dtx", "<dtx><contentItems><name>title</name><name>body</name></contentItems></dtx>");
		EomDbObject s = put(db, "Daily/Sport", "short.xml", "<?EM-dtdExt /Daily/Sport/art.dtx?><doc><head><title channel='Daily'>Main head</title></head><body><p>x</p></body></doc>");
		EomDbObject l = put(db, "Daily/Sport", "long.xml", "<?EM-dtdExt /Daily/Sport/art.dtx?><doc><head><title altid='t'>Title two</title>"
			+ "<title altid='t' channel='Daily'>Daily title</title></head><body><p>a much longer text</p></body></doc>");
		// The short story's content c1 places its head title and the long one's c2 its body, and
		// both stories share the group art that the merge groups by.
		return "<product name='Daily' version='4.2.0'><edition name='" + edition + "' stars='" + stars + "'><page x='0' y='0' width='600' height='800'>"
			+ "<story group='art'><content cid='c1' loid='" + s.getLoid() + "' xp='/doc/head/title' format='Head'><shape id='a' x='0' y='0' width='10' height='10'/></content></story>"
			+ "<story group='art'><content cid='c2' loid='" + l.getLoid() + "' xp='/doc/body' format='Body'><shape id='b' x='0' y='20' width='10' height='10'/></content></story>"
			+ "</page></edition></product>";
	}

	static String merged(PxpPage page) throws Exception {
		// The second story is the long one, which receives the merged content.
		return new String(page.getStories()[1].getMergedWebObject().getContent(), "UTF-8");
	}

	@Test
	public void productPagesShapesAndCrops() throws Exception {
		EomDb db = login("ann", "secret");
		PxpProduct product = PrpImpl.loadPxpProduct(web(db, "/Daily/Plan/daily.prp"), 1f);
		PxpEdition main = product.getEditions()[0];
		assertEquals("Main-1", main.getNameWithStars());
		PxpPage page = main.getPages()[0];
		assertEquals(2, page.getStories().length);
		// the unbounded shape is left out, the others come last to first
		PxpShape[] shapes = page.getShapes();
		assertEquals(2, shapes.length);
		assertEquals("sh2", shapes[0].getId());
		// Each page's pxp file lies under the plan's folder by lower-cased product and edition,
		// named by page number and page id.
		assertTrue(product.getPxpFile("Main-1", 0).getPath().endsWith("/daily/main/1-pg1.pxp"));

		PxpCropData crop = new PxpCropData(new SystemMetadata("<props><imageInfo><ptWidth>400</ptWidth><ptHeight>200</ptHeight>"
			+ "<width>800</width><height>400</height></imageInfo></props>"), shapes[1]);
		// The image is 800 by 400 pixels over 400 by 200 points, and the suffix and rect are the
		// expected crop for the second shape.
		assertEquals("-200x100", crop.getCropSuffix());
		assertEquals("0 0 400 200", crop.getCropRectString());

		// Merging the product's pxp files yields a DOM document with one edition element.
		assertEquals(1, PrpImpl.mergePxpFiles(web(db, "/Daily/Plan/daily.prp")).getElementsByTagName("edition").getLength());
	}

	@Test
	public void storiesMergePerEdition() throws Exception {
		EomDb db = login("ann", "secret");
		String pxp = page(db, "Local", "2");
		// The same page is stored twice: as the Local edition's page pg3, and renamed to Main star
		// 1 as a pxp beside the stories.
		put(db, "Daily/Plan/daily/local", "1-pg3.pxp", pxp);
		put(db, "Daily/Sport", "art.pxp", pxp.replace("'Local' stars='2'", "'Main' stars='1'"));

		PxpFile file = PxpFile.loadPxpFile(web(db, "/Daily/Sport/art.pxp"), 1f);
		assertEquals("Daily", file.getProductName());
		assertEquals("Main-1", file.getEdition().getNameWithStars());
		PxpFile.mergeContents(file, "group", false, false);
		// the long story gets the short one's title, and keeps the alternate title of the product's channel
		String article = merged(file.getEdition().getPages()[0]);
		assertTrue(article.contains("<head><title altid=\"t\" channel=\"Daily\">Daily title</title></head>"
			+ "<head><title channel=\"Daily\" format=\"Head\" mergeId=\"c1\">Main head</title></head>"), article);

		PxpProduct product = PrpImpl.loadPxpProduct(web(db, "/Daily/Plan/daily.prp"), 1f);
		// Merging the whole product reaches the Local edition's page stored above, the second
		// edition's first page.
		PxpProduct.mergeContents(product, "group", false, false);
		PxpPage local = product.getEditions()[1].getPages()[0];
		assertTrue(merged(local).contains("<head><title altid=\"t\" channel=\"Daily\">Daily title</title></head>"), merged(local));
	}
}
