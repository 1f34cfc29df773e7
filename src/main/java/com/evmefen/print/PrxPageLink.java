package com.evmefen.print;

import EOM.ObjectItem;

/**
 * <p>PrxPageLink</p>
 */
public interface PrxPageLink {
    
    /** @return String */
    public String getId();

    /** @return String */
    public String getEditionPath();

    /** @return int */
    public int getPartPageNumber();

    /** @return int */
    public int getTruckNumber();

    /** @return ObjectItem */
    public ObjectItem getLinkedItem();

    /** @return Pgl */
    public Pgl getLinkedPgl();

}
