/*
 * Wraps a layer Property with its optional layer data and SVG shape Properties; those fields are
 * package-visible and assigned outside the constructor.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglLayerImpl implements PglLayer {
    PropertyImpl prop;
    PglLayerDataImpl layerData;
    PropertyImpl[] shapes;

    PglLayerImpl(PropertyImpl prop) {
        this.prop = prop;
    }

    public Property getProperty() {
        return prop;
    }

    public PglLayerData getLayerData() {
        return layerData;
    }

    /**
     * A layer counts as external exactly when its layer data holds a linked object; without layer
     * data it is never external.
     */
    public boolean isExternal() {
        return getLinkedObject() != null;
    }

    public PglLinkedObjectImpl getLinkedObject() {
        if (layerData != null)
            return layerData.getLinkedObject();
        else
            return null;
    }

    public Property[] getSvgShapes() {
        return shapes;
    }
}
