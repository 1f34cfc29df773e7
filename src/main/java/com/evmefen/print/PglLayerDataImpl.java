/*
 * Wraps a layer-data Property together with at most one linked object.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglLayerDataImpl implements PglLayerData {
    PropertyImpl prop;
    PglLinkedObjectImpl linkedObject;

    PglLayerDataImpl(PropertyImpl prop) {
        this.prop = prop;
    }

    public Property getProperty() {
        return prop;
    }

    public PglLinkedObjectImpl getLinkedObject() {
        return linkedObject;
    }

    /**
     * Replaces any earlier link; only the most recent one is kept.
     */
    void addLinkedObject(PglLinkedObjectImpl linkedObject) {
        this.linkedObject = linkedObject;
    }
}
