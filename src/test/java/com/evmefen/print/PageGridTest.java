/*
 * Loads a site configuration and a small grid, then checks that the page grid turns millimetre,
 * centimetre and point sizes into the channel's cicero points.
 */
package com.evmefen.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Rectangle2D;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.siteconfig.SiteConfigImpl;

public class PageGridTest {

	@Test
	public void pageGridConvertsToTheChannelsPoints() throws Exception {
		SiteConfigImpl sc = new SiteConfigImpl();
		sc.load(new InputSource(PageGridTest.class.getResourceAsStream("/siteConfig.xml")), null);
		PropertyImpl grid = PropertyImpl.load(new InputSource(new StringReader(
			"<grid><contentRect width='100mm' height='20cm'><content x='10mm' y='0' width='50mm' height='72pt'/></contentRect></grid>")), null);
		PageGridImpl pg = new PageGridImpl();
		pg.load(grid, null, "print", sc, null);
		// Every length is expected in millimetres times this factor: 100mm and 20cm for the grid,
		// 10mm for x, and 72pt as 25.4mm, one inch.
		double c = PointUnits.DIDOT_POINTS_PER_MM;
		assertEquals("cicero", pg.getPointsUnit());
		assertEquals(100 * c, pg.getPtWidthD(), 1e-9);
		assertEquals(200 * c, pg.getPtHeightD(), 1e-9);
		Rectangle2D r = pg.getTruckRect(0);
		assertEquals(10 * c, r.getX(), 1e-9);
		assertEquals(0, r.getY(), 1e-9);
		assertEquals(25.4 * c, r.getHeight(), 1e-9);
		// past the trucks, the whole grid, in points too
		assertEquals(new Rectangle2D.Double(0, 0, 100 * c, 200 * c), pg.getTruckRect(1));
	}
}
