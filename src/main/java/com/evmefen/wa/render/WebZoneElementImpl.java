/*
 * Exposes one element of a web zone, backed either by a Dwp.PartPageElement or by a
 * WebZoneElementData; each constructor sets only one of the two. Every getter asks ppe first, then
 * zed, and falls back to 0, false or null when neither is set. Links and linked objects are built
 * by the owning WebZoneImpl, which receives this element's own template name rather than the
 * zone's.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;

class WebZoneElementImpl  implements WebZoneElement {
    WebZoneImpl zone;
    Dwp.PartPageElement ppe;
    WebZoneElementData zed;


    WebZoneElementImpl(WebZoneImpl zone, Dwp.PartPageElement ppe) { this.zone = zone; this.ppe = ppe; }
    WebZoneElementImpl(WebZoneImpl zone, WebZoneElementData zed) { this.zone = zone; this.zed = zed; }


    public int getSequence()
    {
        if (ppe != null) return ppe.getSequence();
        else if (zed != null) return zed.getSequence();
        return 0;
    }


    public boolean getFillManual()
    {
        if (ppe != null) return ppe.getFillManual();
        else if (zed != null) return zed.getFillManual();
        return false;
    }

    public int getMaxItems()
    {
        if (ppe != null) return ppe.getMaxItems();
        else if (zed != null) return zed.getMaxItems();
        return 0;
    }

    public String getTemplateName()
    {
        if (ppe != null) return ppe.getTemplateName();
        else if (zed != null) return zed.getTemplateName();
        return null;
    }

    public String getStyleSheet()
    {
        if (ppe != null) return ppe.getStyleSheet();
        else if (zed != null) return zed.getStyleSheet();
        return null;
    }

    /**
     * A ppe whose placed objects are null counts as 0 links; the zed branch reads the length of
     * getLinks() directly.
     */
    public int getLinksCount()
    {

        if (ppe != null) {
            DwpLink[] links;
            if ((links = ppe.getPlacedObjects()) != null)
                return links.length;
        } else if (zed != null) return zed.getLinks().length;
        return 0;
    }

    public WebLink[] getLinks()
    {

        // The zed branch sizes the array to the element's links and has the zone fill it from
        // index 0; the ppe branch gets an empty array, not null, when there are no placed objects.
        if (ppe != null)  return zone.toWebLinks(ppe.getPlacedObjects(), ppe.getTemplateName());
        else if (zed != null) {
            WebLinkData[] lda = zed.getLinks();
            WebLinkImpl[] wl = new WebLinkImpl[lda.length];
            zone.toWebLinks(lda, wl, 0, zed.getTemplateName());
            return wl;
        }
        return null;
    }

    public WebObject[] getLinked()
    {
        if (ppe != null) return zone.getLinkedImpl(ppe.getPlacedObjects(), ppe.getTemplateName());
        else if (zed != null) {
            WebLinkData[] lda = zed.getLinks();
            WebObjectImpl[] wo = new WebObjectImpl[lda.length];
            zone.toLinkedImpl(lda, wo, 0, zed.getTemplateName());
            return wo;
        }
        return null;

    }


}
