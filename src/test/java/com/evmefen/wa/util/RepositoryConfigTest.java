/*
 * Reads configuration from the repository through caches: site configuration, page accessories,
 * page grid and style property files. A repeated request must return the same instance. A user's
 * system attributes may point at a separate site configuration. Repository styles are also applied
 * to a small document, and path variables are resolved from user and group data.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.evmefen.RepositoryTestBase;
import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.siteconfig.SiteConfigImpl;
import com.evmefen.siteconfig.varresolver.BasePathResolverContext;
import com.evmefen.siteconfig.varresolver.PathResolver;

public class RepositoryConfigTest extends RepositoryTestBase {

	@Test
	public void configurationIsReadAndCachedFromTheRepository() throws Exception {
		EomDb db = login("ann", "secret");
		SiteConfigCache scc = new SiteConfigCache();
		SiteConfig sc = scc.getSiteConfig(null, db);
		// The cache returns the same instance for a null user and for the session's user.
		assertSame(sc, scc.getSiteConfig("ann", db));
		assertEquals("cicero", sc.getPointsUnit(null));

		PageAccessoriesCache pac = new PageAccessoriesCache();
		PageAccessories pa = pac.getPageAccessories("/Daily", scc, db);
		// Asking by folder and by the accessories file path gives the same cached instance.
		assertSame(pa, pac.getPageAccessories("/SysConfig/pageAccessories.cfg", db));
		assertEquals("dotted", pa.getRule("Hairline").getWebStyle());

		SiteConfigImpl direct = new SiteConfigImpl();
		direct.load("/SysConfig/siteConfig.cfg", db);
		assertEquals("text", direct.getPageAccessories("/Daily", db).getContentItemType("Body"));

		PageGridCache pgc = new PageGridCache();
		// The grid is expected to be 100 mm wide in Didot points, compared within 1e-9.
		assertEquals(100 * com.evmefen.print.PointUnits.DIDOT_POINTS_PER_MM, pgc.getPageGrid("/SysConfig/grid.xml", db, "cicero").getPtWidthD(), 1e-9);
		// The one-argument lookup returns the grid already cached by the call that had a session.
		assertSame(pgc.getPageGrid("/SysConfig/grid.xml"), pgc.getPageGrid("/SysConfig/grid.xml", db, "cicero"));
		assertEquals("csl", PropertyCache.getProperty("/SysConfig/csl.xml", db).getName());

		// a user may have a site configuration of its own
		EomDb bob = login("bob", "pw2");
		bob.importObject("Users", "bob", "site.cfg", new ByteArrayInputStream("<siteConfig><outputChannels><channel name='p' ptUnit='pica'/></outputChannels></siteConfig>".getBytes()), 0, false, false);
		bob.getUser().set_system_attributes("<props><principalInfo><siteConfig>/Users/bob/site.cfg</siteConfig></principalInfo></props>");
		// After the user's system attributes name the new file, the same cache returns a
		// configuration using pica for this session.
		assertEquals("pica", scc.getSiteConfig(null, bob).getPointsUnit(null));
	}

	@Test
	public void cslStylesComeFromTheRepositoryAndTheStandardStyles() throws Exception {
		EomDb db = login("ann", "secret");
		PageAccessories pa = new PageAccessoriesCache().getPageAccessories("/SysConfig/pageAccessories.cfg", db);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
			"<doc><h csl='wa:///SysConfig/csl.xml#title'>x</h><p csl='#title'>y</p></doc>")));
		InternalStyles is = new InternalStyles(doc, false);
		is.loadCslStyles(doc, new PropertyCache(), db, pa.getStandardStylesCsl());
		is.toStyleAttribute(doc, null, false);
		assertEquals("{font-weight:bold;}:first-letter{font-size:2em;}", ((Element) doc.getElementsByTagName("h").item(0)).getAttribute("style"));
		assertEquals("font-weight:bold;", ((Element) doc.getElementsByTagName("p").item(0)).getAttribute("style"));
	}

	@Test
	public void pathVariablesComeFromTheUser() throws Exception {
		EomDb db = login("ann", "secret");
		// The group's system attributes get a desk value for the myteam variable to read by path.
		EOM.UserAdminHelper.narrow(db.resolve("UserAdmin")).get_group("Sport").set_system_attributes("<props><desk>sport-desk</desk></props>");
		PathResolver r = new PathResolver(new BasePathResolverContext(db));
		// {userhome} becomes the user's home folder and {username} the login name.
		// {myteam:/props/desk} becomes the value at that path in the team's attributes.
		assertEquals("/Users/ann/drafts/ann/sport-desk", r.resolve("{userhome}/drafts/{username}/{myteam:/props/desk}"));
	}
}
