package com.evmefen.print;

import EOM.ObjectItem;

/**
 * <p>PrxPageLinkImpl</p>
 */
public class PrxPageLinkImpl implements PrxPageLink {

    String id;
    String editionPath;
    int partPageIndex;
    int truckNumber;
    String storyId;

    ObjectItem linkedItem;
    PglImpl linkedPgl;

    /**
     * Cost.
     * @param linkedItem ObjectItem
     */
    PrxPageLinkImpl(ObjectItem linkedItem) {
        this.linkedItem = linkedItem;
    }

    /** @return String */
    public String getId() {
        return id;
    }

    /** @return String */
    public String getEditionPath() {
        return editionPath;
    }

    /** @return int */
    public int getPartPageNumber() {
        // partPageIndex stays 0 unless a '?' value was parsed, so a plain link reports part page
        // 1.
        return partPageIndex + 1; // ritorna da 1 a N e non da 0 a N-1
    }

    /** @return int */
    public int getTruckNumber() {
        return truckNumber;
    }

    /** @return ObjectItem */
    public ObjectItem getLinkedItem() {
        return linkedItem;
    }

    /** @return Pgl */
    public Pgl getLinkedPgl() {
        return linkedPgl;
    }

}
