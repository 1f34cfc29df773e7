/*
 * A layer of the layout, with optional layer data, an external link and SVG shape Properties.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public interface PglLayer extends GenericItem {
    public PglLayerData getLayerData();
    public boolean isExternal();
    public PglLinkedObject getLinkedObject();
    public Property[] getSvgShapes();
}
