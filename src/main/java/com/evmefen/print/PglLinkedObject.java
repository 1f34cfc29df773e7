/*
 * A repository object linked from the layout, with the product and edition it belongs to.
 */
package com.evmefen.print;

import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.util.EomDbObject;

public interface PglLinkedObject {
    public String getProduct();
    public String getEdition();
    public EomDbObject getEomDbObject();
    public WebObject getWebObject();
}
