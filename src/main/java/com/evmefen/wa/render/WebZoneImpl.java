/*
 * Adapts a named zone of a web page to WebZone, reading either a Dwp.PartPage or a WebZoneData
 * depending on the constructor used; each accessor tests partPage first and then zoneData. Links
 * are wrapped as WebLinkImpl and their targets as WebObjectImpl, all sharing dbh and a template
 * name resolved once in the constructor. WebZoneElementImpl instances created here keep a
 * reference back to this zone and call its package-private conversion helpers with their own
 * element template.
 */
package com.evmefen.wa.render;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;

class WebZoneImpl implements WebZone
{

    protected Dwp.PartPage partPage;
    protected WebZoneData zoneData;
    protected EomDbHelperImpl dbh;
    protected WebObjectImpl container;
    protected String templateName;

    WebZoneImpl(EomDbHelperImpl dbh, Dwp.PartPage partPage, WebObjectImpl container)
            throws PermissionDenied, RepositoryError
    {
        this.dbh = dbh;
        this.partPage = partPage;
        this.container = container;
        // The assignment inside the condition means that a non-null container not of the DWP db
        // type gives templateName its containerTemplateName; only when that is null, or the
        // container is null or DWP, does the part page's template apply.
        if (container == null || container.isDwpDbType() || (templateName = container.containerTemplateName) == null)
            templateName = partPage.getTemplateName();
    }


    WebZoneImpl(EomDbHelperImpl dbh, WebZoneData wzd, WebObjectImpl container)
            throws PermissionDenied, RepositoryError
    {
        this.dbh = dbh;
        this.zoneData = wzd;
        this.container = container;
        // For WebZoneData the container template is used only for a DWC-typed container; otherwise
        // templateName stays null and links get no zone-level template.
        if (container != null && container.isDwcDbType())
            templateName = container.containerTemplateName;
    }



    public String getName()
    {
        if (partPage != null) return partPage.getName();
        else if (zoneData != null) return zoneData.getName();
        return null;
    }


    /**
     * This reads the part page's own template, not the resolved templateName field. For zoneData
     * it returns the first non-null element template: elements with templates null, "a", "b" give
     * "a".
     */
    public String getTemplateName()
    {
        if (partPage != null) return partPage.getTemplateName();
        else if (zoneData != null)  {
            // se e' definita su uno qualsiasi, usa quella.
            WebZoneElementData[] eda = zoneData.getZoneElements();
            for (int j = 0; j < eda.length; ++j)
                if (eda[j].getTemplateName() != null)
                    return eda[j].getTemplateName();
        }
        return null;
    }

    public int getLinksCount()
    {
        if (partPage != null) {
            DwpLink[] links;
            if (partPage != null && (links = partPage.getObjects()) != null)
                return links.length;
        } else if (zoneData != null)  {
            WebZoneElementData[] eda = zoneData.getZoneElements();
            int count = 0;
            for (int j = 0; j < eda.length; ++j)
                count += eda[j].getLinks().length;
            return count;
        }
        return 0;
    }

    /**
     * With neither source this returns null, while getLinks(int) and getLinked return empty
     * arrays.
     */
    public WebLink[] getLinks()
    {
        if (partPage != null) return toWebLinks(partPage.getObjects(), templateName);
        else if (zoneData != null)  {
            // Two passes: the first sums link counts to size one array, the second copies each
            // element's links at a running offset. With elements holding 2 and 3 links the array
            // has 5 slots and the second element fills slots 2 to 4.
            WebZoneElementData[] eda = zoneData.getZoneElements();
            int count = 0;
            for (int j = 0; j < eda.length; ++j)
                count += eda[j].getLinks().length;
            WebLinkImpl[] wl = new WebLinkImpl[count];
            count = 0;
            for (int j = 0; j < eda.length; ++j) {
                WebLinkData[] lda = eda[j].getLinks();
                toWebLinks(lda, wl, count, templateName);
                count += lda.length;
            }
            return wl;
        }
        return null;
    }


    public WebLink[] getLinksArray() {return getLinks();}


    /**
     * Matches the first element whose sequence equals the argument; an unmatched sequence yields
     * an empty array rather than null.
     */
    public WebLink[] getLinks(int sequence)
    {
        if (partPage != null) {
            Dwp.PartPageElement ppe;
            if ((ppe = partPage.getPartPageElement(sequence)) != null)
                return toWebLinks(ppe.getPlacedObjects(), templateName);
        } else if (zoneData != null)  {
            WebZoneElementData[] eda = zoneData.getZoneElements();
            for (int j = 0; j < eda.length; ++j) {
                if (eda[j].getSequence() == sequence) {
                    WebLinkData[] lda = eda[j].getLinks();
                    WebLinkImpl[] wl = new WebLinkImpl[lda.length];
                    toWebLinks(lda, wl, 0, templateName);
                    return wl;
                }
            }
        }
        return new WebLinkImpl[0];
    }

    public WebObject[] getLinked()
    {
        if (partPage != null)
            return getLinkedImpl
                    (partPage != null ? partPage.getObjects() : null, templateName);
        else if (zoneData != null)  {
            WebZoneElementData[] eda = zoneData.getZoneElements();
            int count = 0;
            for (int j = 0; j < eda.length; ++j)
                count += eda[j].getLinks().length;
            WebObjectImpl[] wo = new WebObjectImpl[count];
            count = 0;
            for (int j = 0; j < eda.length; ++j) {
                WebLinkData[] lda = eda[j].getLinks();
                toLinkedImpl(lda, wo, count, templateName);
                count += lda.length;
            }
            return wo;
        }
        return new WebObjectImpl[0];
    }


    public WebZoneElement[] getZoneElements()
    {
        Dwp.PartPageElement[] a;
        // When the part page has no elements the code falls through to the zoneData branch, which
        // is null for a part-page zone, so the result is an empty array.
        if (partPage != null && (a = partPage.getPartPageElements()) != null)  {
            WebZoneElement[] wa = new WebZoneElement[a.length];
            for (int j = 0; j < a.length; ++j)
                wa[j] = new WebZoneElementImpl(this, a[j]);
            return wa;
        } else if (zoneData != null) {
            WebZoneElementData[] eda = zoneData.getZoneElements();
            WebZoneElement[] wa = new WebZoneElement[eda.length];
            for (int j = 0; j < eda.length; ++j)
                wa[j] = new WebZoneElementImpl(this, eda[j]);
            return wa;
        }
        return new WebZoneElement[0];
    }


    public WebZoneElement getZoneElement(int sequence)
    {
        Dwp.PartPageElement ppe;
        if (partPage != null && (ppe = partPage.getPartPageElement(sequence)) != null)
            return new WebZoneElementImpl(this, ppe);
        else if (zoneData != null) {
            WebZoneElementData[] eda = zoneData.getZoneElements();
            for (int j = 0; j < eda.length; ++j)
                if (eda[j].getSequence() == sequence)
                    return new WebZoneElementImpl(this, eda[j]);
        }
        return null;
    }


    /**
     * Null links give an empty array; each link is wrapped with the same template name.
     */
    WebLink[] toWebLinks(DwpLink[] links, String templateName)
    {
        if (links != null) {
            WebLinkImpl [] wl = new WebLinkImpl [links.length];
            for (int j = 0; j < links.length; ++j)
                wl[j] = new WebLinkImpl (dbh, links[j], templateName);
            return wl;
        }
        return new WebLinkImpl [0];
    }



    WebObject [] getLinkedImpl(DwpLink[] links, String templateName)
    {
        if (links != null) {
            WebObjectImpl [] wo = new WebObjectImpl [links.length];
            for (int j = 0; j < links.length; ++j)  {
                // solo qui, oltre che in link, gestisco un eventuale template fornito dall'item su zona
                String tn = links[j].templateName; if (tn == null) tn = templateName;
                // A template set on the link itself wins over the zone-level one passed in, and
                // the linked object's DB metadata is copied onto each built object.
                wo[j] = new WebObjectImpl(dbh, links[j].getLinkedObject(), links[j].getLinkedObjectInfo(), tn);
                wo[j].setMetadata(links[j].getLinkedObjectDbMetadata());
            }
            return wo;
        }
        return new WebObjectImpl [0];
    }


    /**
     * Writes lda.length entries into wl starting at pos; the caller must size wl so that pos +
     * lda.length fits, as the two-pass loops in getLinks and getLinked do.
     */
    void toWebLinks(WebLinkData[] lda, WebLinkImpl[] wl, int pos, String templateName)
    {
        for (int j = 0; j < lda.length; ++j)
            wl[pos+j] = new WebLinkImpl(dbh, lda[j], templateName);
    }
    
    
    void toLinkedImpl(WebLinkData[] lda, WebObjectImpl[] wo, int pos, String templateName)
    {
        for (int j = 0; j < lda.length; ++j) {
            // solo qui, oltre che in link, gestisco un eventuale template fornito dall'item su zona
            String tn = lda[j].getTemplateName(); if (tn == null) tn = templateName;
            // The link template is read through its getter here, and the object is built from the
            // linked object's IOR; no metadata is set on this path.
            wo[pos+j] = new WebObjectImpl(dbh, lda[j].getLinkedObjectIOR(), tn);
        }
    }

}
