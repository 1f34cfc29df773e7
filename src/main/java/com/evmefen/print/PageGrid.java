/*
 * Page grid geometry in points: page size, truck rectangles, the points unit and the source
 * Property.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

import java.awt.geom.Rectangle2D;

public interface PageGrid {
    public float getPtWidth();
    public float getPtHeight();
    public double getPtWidthD();
    public double getPtHeightD();
    public String getPointsUnit();
    public Rectangle2D getTruckRect(int truck);
    public Property getProperty();
}
