/*
 * Wraps a page Property; the layers array is package-visible and assigned outside the constructor.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglPageImpl implements PglPage {
    PropertyImpl prop;
    PglPageLayerImpl[] layers;

    PglPageImpl(PropertyImpl prop) {
        this.prop = prop;
    }

    public Property getProperty() {
        return prop;
    }

    public PglPageLayer[] getPageLayers() {
        return layers;
    }
}
