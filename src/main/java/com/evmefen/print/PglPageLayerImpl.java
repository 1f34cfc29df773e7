/*
 * Wraps a page-layer Property and reads its "lref" attribute once, when built.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglPageLayerImpl implements PglPageLayer {
    PropertyImpl prop;
    String lref;

    PglPageLayerImpl(PropertyImpl prop) {
        this.prop = prop;
        this.lref = prop.getAttribute("lref");
    }

    public Property getProperty() {
        return prop;
    }

    public String getLayerRef() {
        return lref;
    }
}
