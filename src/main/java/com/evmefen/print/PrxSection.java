/*
 * A container in a print edition that also exposes a name.
 */
package com.evmefen.print;

/**
   PrxSection
 */
public interface PrxSection extends PrxContainer {

    public String getName();

}
