/*
 * Holds the product, edition and repository object of one link as passed to the constructor.
 */
package com.evmefen.print;

import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.EomDbObject;

public class PglLinkedObjectImpl implements PglLinkedObject {
    String product, edition;
    EomDbObject obj;

    PglLinkedObjectImpl(String product, String edition, EomDbObject obj) {
        this.product = product;
        this.edition = edition;
        this.obj = obj;
    }

    public String getProduct() {
        return product;
    }

    public String getEdition() {
        return edition;
    }

    public EomDbObject getEomDbObject() {
        return obj;
    }

    /**
     * Builds a new WebObjectImpl wrapper on each call rather than caching one.
     */
    public WebObject getWebObject() {
        return new WebObjectImpl(obj);
    }
}
