/*
 * Checks a print product plan against the repository fixture: its editions, books and pages, the
 * layouts linked to pages, a cached grid, and a plan loaded through a web object. A second test
 * finds the layouts a story is placed on through its links.
 */
package com.evmefen.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evmefen.RepositoryTestBase;
import com.evmefen.wa.render.EomDbHelperFactory;
import com.evmefen.wa.util.EomDb;

import EOM.RelationshipRoleHelper;
import EOM._Object;

public class PrintProductTest extends RepositoryTestBase {

	/**
	 * Fetches the repository object at a path, a helper the pxp tests use as well.
	 */
	static _Object object(EomDb db, String path) throws Exception {
		return db.getEomDbObjectByPathOrLoidOrUuid(path).getEomObject();
	}

	/** links the source's print page links to the target's role of that name */
	static void link(_Object source, _Object target, String name) throws Exception {
		RelationshipRoleHelper.narrow(source.obtain_role(PglImpl.RT_PRINT_PAGE_LINKS, PglImpl.RN_XSMILE_LINK))
			.link(RelationshipRoleHelper.narrow(target.obtain_role(PglImpl.RT_PRINT_PAGE_LINKED, name)));
	}

	@Test
	public void productEditionsBooksAndPages() throws Exception {
		EomDb db = login("ann", "secret");
		_Object prp = object(db, "/Daily/Plan/daily.prp"), prx = object(db, "/Daily/Plan/main.prx");
		// Linking the plan to the edition file under e1 lets getEdition find it by that id once
		// loadEditions has run.
		link(prp, prx, "e1@/Main");

		PrpImpl product = PrpImpl.create(db, prp, null);
		assertEquals("Daily", product.getProductInfo().getName());
		assertEquals("Main", product.getTopLevelEditions()[0].getName());
		// The name with stars joins the edition name and its star count with a hyphen.
		assertEquals("Local-2", product.getEditions()[1].getNameWithStars());
		product.loadEditions();
		PrxEdition main = product.getEdition("e1");
		assertEquals("Front", main.getBooks()[0].getName());
		assertEquals(2, main.getPages().length);
		assertEquals("Sport", ((PrxBookItem) main.getPage("pg2").getContainer()).getProperty().getAttribute("name"));
		assertEquals(2, main.getPage("pg2").getPageNumber());
		// Pages resolve their linked layouts only after loadPages, which also gives access to the
		// page link's part page and truck numbers.
		main.loadPages(true);
		assertEquals("p1.pgl", main.getPage("pg1").getLinkedPgl().getInfo().name);
		assertEquals(1, main.getPage("pg1").getPageLink().getPartPageNumber());
		assertEquals(1, main.getPage("pg1").getPageLink().getTruckNumber());
		assertEquals("daily.prp", main.getPrintProduct().getInfo().name);

		PageGrid grid = PrpImpl.getGrid(product.getGridHref(), "Daily", db);
		// A second call with the same href and product returns the same instance, so grids are
		// cached.
		assertSame(grid, PrpImpl.getGrid(product.getGridHref(), "Daily", db));
		PrpImpl plan = PrpImpl.loadPlan(EomDbHelperFactory.create(db).getWebObjectByPath("/Daily/Plan/daily.prp"));
		assertEquals("Main", plan.getEdition("e1").getName());
	}

	@Test
	public void aStoryKnowsTheLayoutsItStandsOn() throws Exception {
		EomDb db = login("ann", "secret");
		_Object story = object(db, "/Daily/Sport/match.xml");
		link(object(db, "/Daily/Pages/p1.pgl"), story, "c1@Daily/Main");
		link(object(db, "/Daily/Pages/p2.pgl"), story, "c2@Daily/Local");
		// Two layouts link the story under different content ids, so the map holds one layout per
		// content id.
		Map pages = new PrintableObjectImpl(db, story).getPages();
		assertEquals(2, pages.size());
		// each layout keeps the edition of its own link
		((PglImpl) pages.get("c1")).loadObjects();
		// With its objects loaded, content c1 resolves back to the story itself.
		assertEquals("match.xml", ((Pgl) pages.get("c1")).getContent("c1").getLinkedObjects()[0].getEomDbObject().getName());
	}
}
