/*
 * Loads the site configuration from a classpath resource. It checks lookups of work folders and
 * catalogs by name and directory, page accessories, content items, stylesheets, templates and the
 * points unit. It then tests an XPath over text nodes and the path resolver's variable expansion.
 */
package com.evmefen.siteconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.evmefen.siteconfig.varresolver.PathResolver;
import com.evmefen.siteconfig.varresolver.VariableMap;

public class SiteConfigTest {

	static SiteConfigImpl load() throws Exception {
		SiteConfigImpl sc = new SiteConfigImpl();
		sc.load(new InputSource(SiteConfigTest.class.getResourceAsStream("/siteConfig.xml")), null);
		return sc;
	}

	@Test
	public void siteConfigFindsWorkFoldersCatalogsItemsAndChannels() throws Exception {
		SiteConfigImpl sc = load();
		// The work folder's dir keeps its date placeholders unresolved.
		assertEquals("/Daily/%Y/%m/sport", sc.getWorkFolder("Daily/Sport").getDir());
		assertEquals("Sport", ((Property) sc.getWorkFolderFromDir("/Daily/2026/01/sport/x")).getAttribute("name"));
		// A directory with no matching sub folder falls back to the product's own work folder.
		assertEquals("Daily", ((Property) sc.getWorkFolderFromDir("/Daily/2026/01/culture")).getAttribute("name"));
		assertEquals("news", sc.getCatalogFromDir("/Archive/2020").getAttribute("name"));
		// page accessories: the work folder's own, else the catalog's
		assertEquals("/SysConfig/sport.cfg", sc.getPageAccessoriesPath("/Daily/Sport"));
		assertEquals("/SysConfig/pageAccessories.cfg", sc.getPageAccessoriesPath("/Daily"));

		assertEquals("Title", sc.getContentItem("headline").getAttribute("name"));
		assertEquals(2, sc.getContentItems("Text").length);
		assertEquals(3, sc.getContentItems().getXmlOrder("/doc/summary"));

		assertEquals("/css/site.css", sc.getCssStylesheets("web", "/Templates/b c.xsl")[0].getAttribute("href"));
		assertArrayEquals(new String[] { "/Templates/a.xsl", "/Templates/b c.xsl" }, sc.getTemplatesByChannel("web"));
		assertArrayEquals(new String[] { "section", "editor" }, sc.getPageUserVariablesAttributeNames("print"));
		assertEquals("cicero", sc.getPointsUnit(null));
		// The XPath picks the first output channel that has a stylesGroup child.
		assertEquals("web", ((Property) ((PropertyImpl) sc.getRootProperty())
			.createJaxenXPath("outputChannels/channel[stylesGroup]").selectSingleNode(sc.getRootProperty())).getAttribute("name"));
	}

	@Test
	public void xpathDescendsPastTextNodes() throws Exception {
		PropertyImpl root = PropertyImpl.load(new InputSource(new StringReader("<a><b n='1'/><c>text</c></a>")), null);
		assertEquals("1", root.createJaxenXPath("//b/@n").stringValueOf(root));
	}

	@Test
	public void pathResolverExpandsVariablesFormatsAndFunctions() throws Exception {
		VariableMap v = new VariableMap();
		v.set("issuedate", new GregorianCalendar(2026, Calendar.JANUARY, 5).getTime());
		v.set("product", "daily");
		// The function upper-cases the product, and the date is written as year, two-digit month
		// and two-digit day. Month 1 becomes roman I, and a bare {product} is inserted as it
		// stands.
		assertEquals("/Prod/DAILY/2026/01/05/I-daily",
			new PathResolver().resolve("/Prod/{product:%upper($product)}/{issuedate:$y/$m2/$d2}/{issuedate:%roman($m)}-{product}", v));
	}
}
