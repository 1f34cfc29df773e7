/*
 * A page's reference to a layer through its layer-reference value.
 */
package com.evmefen.print;

public interface PglPageLayer extends GenericItem {
    public String getLayerRef();
}
