/*
 * A layout page that lists the layer references placed on it.
 */
package com.evmefen.print;

public interface PglPage extends GenericItem {
    public PglPageLayer[] getPageLayers();
}
