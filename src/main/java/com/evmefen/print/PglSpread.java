/*
 * A spread of the layout, exposing the pages it groups.
 */
package com.evmefen.print;

public interface PglSpread extends GenericItem {
    public PglPage[] getPages();
}
