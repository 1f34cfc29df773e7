package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

/**
    PrxPage
 */
public class PrxPageImpl implements PrxPage {

    String id;

    String name;

    String section;

    int pn;

    String color;

    String hrefGrid;

    String hrefAux;

    PageInheritanceInfo pageInheritanceInfo;

    PrxContainerImpl parent;

    PrxEditionImpl edition;

    PrxPageLinkImpl link;

    PropertyImpl prop;

    /**
     * A missing or non-numeric pn leaves the page number at 0. Missing hrefGrid and hrefAux fall
     * back to the edition's root attributes, which are parsed before any page.
     */
    PrxPageImpl(PropertyImpl prop, PrxContainerImpl parent, PrxEditionImpl edition) {
        this.prop = prop;
        this.id = prop.getAttribute("id");
        this.name = prop.getAttribute("name");
        this.section = prop.getAttribute("section");
        try {
            pn = Integer.parseInt(prop.getAttribute("pn"));
        } catch(Exception ex) {
        }
        this.color = prop.getAttribute("color");
        this.hrefGrid = prop.getAttribute("hrefGrid");
        this.hrefAux = prop.getAttribute("hrefAux");
        this.parent = parent;
        this.edition = edition;
        if (this.hrefGrid == null) {
            this.hrefGrid = edition.hrefGrid;
        }
        if (this.hrefAux == null) {
            this.hrefAux = edition.hrefAux;
        }
        String s = prop.getAttribute("inherit");
        if (s != null) {
            pageInheritanceInfo = new PageInheritanceInfo(s);
        }
    }

    public Property getProperty() {
        return prop;
    }

    public PrxContainer getContainer() {
        return parent;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getId()
     */
    public String getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getPglNameOrName()
     */
    public String getPglNameOrName() {
        try {
            // Strips the last extension, so "p12.xml" gives "p12"; a name whose only dot is its
            // first character is kept whole. Any failure falls back to the page name.
            if (link != null && link.linkedItem != null) {
                int pos = link.linkedItem.info.name.lastIndexOf('.');
                if (pos > 0) {
                    return link.linkedItem.info.name.substring(0, pos);
                } else {
                    return link.linkedItem.info.name;
                }
            }
        } catch(Exception ex) {
        }
        return name;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getSection()
     */
    public String getSection() {
        return section;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getPageNumber()
     */
    public int getPageNumber() {
        return pn;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getColor()
     */
    public String getColor() {
        return color;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getGridHref()
     */
    public String getGridHref() {
        // Cerco anche gerarchicamente.
        Property p = prop;
        // The constructor already falls back to the edition value, so the walk up runs only when
        // both are absent.
        String href = hrefGrid;
        while (href == null && p != null) {
            p = p.getParent();
            if (p != null) {
                href = p.getAttribute("hrefGrid");
            }
        }
        return href;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getPageAccessoriesHref()
     */
    public String getPageAccessoriesHref() {
        return hrefAux;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxPage#getPageInheritanceInfo()
     */
    public PageInheritanceInfo getPageInheritanceInfo() {
        return pageInheritanceInfo;
    }

    public Pgl getLinkedPgl() {
        if (link != null) {
            return link.linkedPgl;
        }
        return null;
    }
    
    public PrxPageLink getPageLink() {
        return link;
    }

    /**
     * Null when the direct container is a section rather than a book.
     */
    public PrxBook getParent() {
        if (parent instanceof PrxBook) {
            return (PrxBook)parent;
        }
        return null;
    }

    public Property getMetadata() {
        // mref lets pages share a metadata entry; without it the page id is the key.
        String ref = prop.getAttribute("mref");
        if (ref == null) {
            ref = id;
        }
        return (Property)edition.metaMap.get(ref);
    }

    /**
     * Formattazione del numero della pagina comprensiva di eventuali
     * sequenze numeriche "numero X di Y" e testo di prefisso, ad esempio "-Sol l3-" .
     * @return String
     */
    public String getPageNumberString() {
        return getPnString(0);
    }

    /**
     * Formattazione del numero della pagina comprensiva di eventuali
     * sequenze numeriche "numero X di Y" e testo di prefisso, ad esempio "-Sol l3-" .
     * Accetta anche incremento.
     * @param truck int 
     * @return String
     */
    public String getPageNumberString(int truck) {
        return getPnString(truck);
    }

    /**
     * Formattazione del numero della pagina comprensiva di eventuali
     * sequenze numeriche "numero X di Y" e testo di prefisso, ad esempio "-Sol l3-" .
     * @param truck int
     * @return String
     */
    protected String getPnString(int truck) {

        // Walks up containers while their pns holds '@', then prints the outermost level first.
        // Example: pn 3 in a section with pns "A@-" and pnn 5, inside a book without pns, gives
        // "5-C". The truck offset shifts only the page's own number. With no container the result
        // is empty.
        final int MAX_DEPTH = 32;

        int[] pagenumbers = new int[MAX_DEPTH];
        String[] pnstyles = new String[MAX_DEPTH];

        int level = -1;
        PrxContainer parent;
        // se incremento a carro diverso da 0...
        int n = pn + truck;

        for (parent = getContainer(); parent != null; parent = parent.getContainer()) {
            if (++level < MAX_DEPTH) {
                pagenumbers[level] = n;
                pnstyles[level] = parent.getProperty().getAttribute("pns");
                // se non c'e' piu' l'indicatore di sequenza pagine esci dal ciclo
                if (pnstyles[level] == null || pnstyles[level].indexOf('@') < 0) {
                    break;
                }
                try {
                    String s = parent.getProperty().getAttribute("pnnx");
                    if (s == null) {
                        s = parent.getProperty().getAttribute("pnn");
                    }
                    // pnnx wins over pnn; a missing or bad value counts as 1.
                    n = Integer.parseInt(s);
                } catch(Exception ex) {
                    n = 1;
                }
            }
        }

        StringBuffer sb = new StringBuffer();

        String[] parts = null;
        for ( ; level >= 0; --level) {
            char nstyle = '1'; // default
            if (pnstyles[level] != null) {
                // pn style e' formattata cosi': [style]@[prefisso]
                parts = pnstyles[level].split("@", -1);
                if (parts.length > 1) {
                    sb.append(parts[1]);
                }
                // ottieni il valore di stile: se manca usa il valore di default.
                if (parts[0].length() > 0) {
                    nstyle = parts[0].charAt(0);
                }
            }
            formatNum(pagenumbers[level], nstyle, sb);
        }

        return sb.toString();
    }

    static final int[] ARABS =    {1000, 900,  500, 400,  100,  90,   50,  40,  10,   9,    5,   4,    1   };
    static final String[] ROMANS_U = {"M",  "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    static final String[] ROMANS_L = {"m",  "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};

    /**
     * Roman numerals cover 1 to 3999 and letters 1 to 26; outside those ranges nothing is
     * appended. Examples: 14 with 'I' gives XIV, 3 with 'a' gives c. Any other style prints
     * decimal.
     */
    static void formatNum(int n, char nstyle, StringBuffer sb) {
        switch(nstyle) {
            case 'i':
            case 'I':
                if (n > 0 && n < 4000) {
                    String[] romans = nstyle == 'i'? ROMANS_L: ROMANS_U;
                    for (int j = 0; n > 0 && j < ARABS.length; j++) {
                        while (n >= ARABS[j]) {
                            sb.append(romans[j]);
                            n -= ARABS[j];
                        }
                    }
                }
                break;
            case 'a':
            case 'A':
                if (n > 0 && n <= 26) {
                    sb.append((char)(nstyle + (n - 1)));
                }
                break;
            default:
                sb.append(n);
                break;
        }
    }

    /*
     * Legge l'attributo "subsection" della pagina.
     * @return String
     */
    public String getSubsection() {
        return prop.getAttribute("subsection");
    }

    public PrxBook getBook() {
        PrxBookItem item = this;
        // Skips sections up to the nearest book; null if there is none.
        while ( (item = item.getContainer()) != null && ! (item instanceof PrxBook)) {
        }
        return (PrxBook)item;
    }

    /**
     * Legge i valori degli attributi specificati come argomenti, nello stesso ordine.
     * @param attributeNames String[] nomi di attributi di <page>
     * @return String[] valori in corrispondenza dei nomi
     */
    public String[] getAttributesValues(String[] attributeNames) {
        if (attributeNames != null) {
            String[] values = new String[attributeNames.length];
            for (int j = 0; j < values.length; ++j) {
                values[j] = prop.getAttribute(attributeNames[j]);
            }
            return values;
        }
        return null;
    }

    /**
     * Numero di pagina di libro.  Il primo numero di pagina di ogni book è 1.
     * @return int
     */
    public int getBookPageNumber() {
        PrxBook book = getBook();
        if (book != null) {
            // Index 0 counts the pages before this one, so the result starts at 1.
            return book.countPages(this, false)[0] + 1;
        }
        return 1;
    }

    /* (non-Javadoc)
     * @see com.evmefen.print.PrxBookItem#countPages(com.evmefen.print.PrxBookItem, boolean)
     */
    public int[] countPages(PrxBookItem end, boolean includeSubBooks) {
        // Counts as one page before the end item; {0, 1} flags that the end item is this page.
        if (end != this) {
            return new int[] {1, 0};
        }
        return new int[] {0, 1};
    }

}
