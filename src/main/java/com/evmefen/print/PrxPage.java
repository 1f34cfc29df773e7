package com.evmefen.print;

import com.evmefen.siteconfig.Property;

/**
   PrxPage
 */
public interface PrxPage extends PrxBookItem {

    public String getId();

    public String getName();

    /**
     * Linked Pgl object name without its last extension, or the page name when no link is set.
     */
    public String getPglNameOrName();

    public String getSection();

    public String getSubsection();

    public String getColor();

    public String getGridHref();

    public String getPageAccessoriesHref();

    /**
     * Zero when the page element has no numeric pn.
     */
    public int getPageNumber();

    /**
     * @return String
     */
    public String getPageNumberString();

    /**
     * Numero stringa della pagina con incremento di carro.
     * @param truck int
     * @return String
     */
    public String getPageNumberString(int truck);

    /**
     * Numero di pagina di libro.  Il primo numero di pagina di ogni book è 1.
     * @return int
     */
    public int getBookPageNumber();

    public PrxBook getBook();

    public PageInheritanceInfo getPageInheritanceInfo();

    public Pgl getLinkedPgl();

    public PrxPageLink getPageLink();

    public PrxBook getParent();

    public Property getMetadata();

    /**
     * Values come back in the order of the names; a null array gives null.
     */
    public String[] getAttributesValues(String[] attributeNames);

}
