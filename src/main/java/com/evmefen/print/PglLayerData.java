/*
 * Layer data that may point to one linked repository object.
 */
package com.evmefen.print;

public interface PglLayerData extends GenericItem {
    public PglLinkedObject getLinkedObject();
}
