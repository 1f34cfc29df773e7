/*
 * Reads a grid's content rectangle and its content boxes (trucks) from a Property. Each size
 * string, such as "100mm", is split into a number and a unit suffix, and every value is then
 * converted into points. The public load methods first parse through the private load(Property).
 * They then settle the points unit, either given directly or looked up through an output channel.
 * Finally they call toPoints. Values without a unit pass through unchanged. Each load call
 * overwrites the size fields.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.SiteConfigCache;

import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

public class PageGridImpl implements PageGrid {
    static final Logger log = Logger.getLogger("pagegrid");
    private Property grid;
    private double width, height;
    private String wunit, hunit;
    private double ptWidth, ptHeight;
    private String ptUnit;
    private Truck[] trucks;

    /**
     * One content box; it keeps the raw x, y, width and height values with their units until
     * createPointsRect turns them into a rectangle in points.
     */
    static private class Truck {
        double[] xywhValues = new double[4];
        String[] xywhUnits = new String[4];
        Rectangle2D rect;

        Truck(String xs, String ys, String ws, String hs) {
            splitValueAndUnit(xs, 0);
            splitValueAndUnit(ys, 1);
            splitValueAndUnit(ws, 2);
            splitValueAndUnit(hs, 3);
        }

        /**
         * Overwrites the raw values with point values in place, so after this call the original
         * numbers are gone.
         */
        void createPointsRect(double pointsPerMillimeter) {
            for (int i=0; i<xywhValues.length; i++) {
                xywhValues[i] = toPoints(xywhValues[i], xywhUnits[i], pointsPerMillimeter);
            }

            rect = new Rectangle2D.Double(xywhValues[0], xywhValues[1], xywhValues[2], xywhValues[3]);
        }

        boolean hasUnits() {
            for (String s : xywhUnits) {
                if (s != null) return true;
            }
            return false;
        }

        private void splitValueAndUnit(String s, int index) {
            for (int i=0; i<s.length(); i++) {
                // The first character above '9' starts the unit, while digits, '.', '-' and '+'
                // stay in the number. "100mm" gives 100 and "mm". If parsing fails, the value
                // stays 0.
                if (s.charAt(i) > '9') {
                    xywhUnits[index] = s.substring(i);
                    s = s.substring(0, i);
                    break;
                }
            }
            try {
                xywhValues[index] = Double.parseDouble(s);
            } catch (Exception ex) {

            }
        }
    }

    public String getPtUnit() {
        return ptUnit;
    }

    public float getPtWidth() {
        return (float) ptWidth;
    }

    public float getPtHeight() {
        return (float) ptHeight;
    }

    public double getPtWidthD() {
        return ptWidth;
    }

    public double getPtHeightD() {
        return ptHeight;
    }

    public Property getProperty() {
        return grid;
    }

    public String getPointsUnit() {
        return ptUnit;
    }

    /**
     * Falls back to the whole page at the origin when there are no trucks or the index is out of
     * range.
     */
    public Rectangle2D getTruckRect(int truck) {
        if (trucks != null && truck >= 0 && truck < trucks.length)
            return trucks[truck].rect;
        else
            return new Rectangle2D.Double(0, 0, ptWidth, ptHeight);
    }

    public PageGridImpl() {
    }

    public PageGridImpl(Property grid, Pgl pgl, SiteConfig siteConfig) {
        // Passes the layout's channel in the product-name position used for the output-channel
        // lookup.
        load(grid, null, pgl != null ? pgl.getChannel() : null, siteConfig, null);
    }

    public PageGridImpl(Property grid, Prp prp, SiteConfig siteConfig) {
        this(grid, prp != null ? prp.getProductInfo() : null, siteConfig);
    }

    public PageGridImpl(Property grid, ProductInfo pi, SiteConfig siteConfig) {
        load(grid, null, pi != null ? pi.getName() : null, siteConfig, null);
    }

    public PageGridImpl(Property grid, ProductInfo pi, EomDb db) {
        load(grid, null, pi != null ? pi.getName() : null, null, db);
    }

    public PageGridImpl(Property grid, String productName, EomDb db) {
        load(grid, null, productName, null, db);
    }

    public void load(Property grid, Property outputChannel) {
        load(grid, outputChannel, null, null, null);
    }

    /**
     * Order matters: parse first, then find a unit only if one is needed, then convert with that
     * unit.
     */
    public void load(Property grid, Property outputChannel, String productName, SiteConfig siteConfig, EomDb db) {
        load(grid);

        // A ptUnit already set by an earlier load is kept; the lookup runs only when some value
        // carries a unit suffix, since unitless values are never scaled.
        if (ptUnit == null && hasUnits()) {
            loadPtUnit(outputChannel, productName, siteConfig, db);
        }

        toPoints();
    }

    /**
     * Uses the given unit as is, even null, and skips every output-channel lookup.
     */
    public void load(Property grid, String ptUnit) {
        load(grid);

        this.ptUnit = ptUnit;
        
        toPoints();
    }

    /**
     * The grid must have a "contentRect" child. A width or height that fails to parse leaves the
     * previous value in place. Trucks are replaced only when "content" children exist.
     */
    private void load(Property grid) {
        this.grid = grid;

        Property contentRect = grid.getProperty("contentRect");

        String w = contentRect.getAttribute("width"),
               h = contentRect.getAttribute("height");

        String[] wa, ha;

        if (w != null)
            wa = split(w);
        else
            wa = null;

        if (h != null)
            ha = split(h);
        else
            ha = null;

        if (wa != null && wa.length > 0)
            try {
                width = Double.parseDouble(wa[0]);
            }
            catch (Exception ex) {}

        if (wa != null && wa.length > 1)
            wunit = wa[1];

        if (ha != null && ha.length > 0)
            try {
                height = Double.parseDouble(ha[0]);
            }
            catch (Exception ex) {}

        if (ha != null && ha.length > 1)
            hunit = ha[1];

        Property[] pa = contentRect.getProperties("content");

        if (pa != null && pa.length > 0) {

            trucks = new Truck[pa.length];

            for (int i=0; i<pa.length; i++) {
                Property p = pa[i];

                trucks[i] = new Truck(p.getAttribute("x"), p.getAttribute("y"),
                                      p.getAttribute("width"), p.getAttribute("height"));
            }
        }
    }

    /**
     * True as soon as the page width, the page height or any truck value has a unit.
     */
    private boolean hasUnits() {
        boolean b = (wunit != null || hunit != null);

        if (!b && trucks != null) {
            for (Truck t : trucks) {
                b = b || t.hasUnits();

                if (b)
                    return b;
            }
        }

        return b;
    }

    /**
     * Tries the sources in order: a given output channel, then a SiteConfig (loaded from the
     * database when none was given), then the product's channel in it; ptUnit changes only if a
     * channel is found.
     */
    private void loadPtUnit(Property outputChannel, String productName, SiteConfig siteConfig, EomDb db) {
        if (outputChannel == null && siteConfig == null && db != null && productName != null) {
            try {
                siteConfig = SiteConfigCache.getSiteConfig(null, db, "/SysConfig/siteConfig.cfg");
            }
            catch (Exception ex) {
                log.error("SiteConfigCache.getSiteConfig: " + ex);
            }
        }

        if (outputChannel == null && siteConfig != null && productName != null) {
            outputChannel = siteConfig.getOutputChannel(productName);
        }

        if (outputChannel != null)
            ptUnit = outputChannel.getAttribute("ptUnit");
    }

    private void toPoints() {
        double pointsPerMillimeter = PointUnits.getPointsPerMillimeter(ptUnit);

        ptWidth = toPoints(width, wunit, pointsPerMillimeter);
        ptHeight = toPoints(height, hunit, pointsPerMillimeter);

        if (trucks != null) {
            for (Truck t : trucks)
                t.createPointsRect(pointsPerMillimeter);
        }
    }

    /**
     * With a unit u the result is v times points-per-millimetre times millimetres per unit u. A
     * null or empty unit returns v unchanged.
     */
    private static double toPoints(double v, String u, double pointsPerMillimeter) {
        if (u != null && u.length() > 0)
            v = v * pointsPerMillimeter * PointUnits.getMillimetersPerGridUnit(u);

        return v;
    }

    /**
     * Splits with the same rule as Truck: "100mm" gives ["100", "mm"], "100" gives ["100"], and
     * "mm" gives ["", "mm"], which then fails to parse.
     */
    private String[] split(String s) {
        for (int i=0; i<s.length(); i++) {
            if (s.charAt(i) > '9')
                return new String[] { s.substring(0, i), s.substring(i) };
        }

        return new String[] { s };
    }
}
