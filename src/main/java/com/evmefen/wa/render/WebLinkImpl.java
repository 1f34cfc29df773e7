/*
 * Presents a link built either from a live DwpLink or from a detached WebLinkData, and every
 * getter checks the link first. The target becomes a WebObjectImpl bound to the helper and using
 * the resolved template name.
 */
package com.evmefen.wa.render;

import EOM._Object;

import com.evmefen.wa.util.DwpLink;

public class WebLinkImpl implements WebLink  {
    
    EomDbHelperImpl      dbh;
    DwpLink              link;
    WebLinkData          ld;
    String               templateName;
    
    WebLinkImpl(EomDbHelperImpl dbh, DwpLink link)  {
        this.dbh = dbh;
        this.link = link;
    }
    
    /**
     * The link's own template name wins, and the argument serves only as a default.
     */
    WebLinkImpl(EomDbHelperImpl dbh, DwpLink link, String templateName)  {
        this.dbh = dbh;
        this.link = link;
        if (link.templateName != null)
             this.templateName = link.templateName;
        else
            this.templateName = templateName;
    }
    
    /**
     * Same default rule, with the data's template name taken first.
     */
    WebLinkImpl(EomDbHelperImpl dbh, WebLinkData ld, String templateName)  {
        this.dbh = dbh;
        this.ld = ld;
        if ((this.templateName=ld.getTemplateName()) == null) this.templateName = templateName;
    }
    
    public int getPosition()  {
        if (link != null) return link.getPosition();
        if (ld != null) return ld.getPosition();
        return 0;
    }

    /**
     * A live link hands over its object, info and database metadata, while a data-backed link has
     * only an IOR, so the object is rebuilt from that string. Returns null when the target is
     * missing.
     */
    public WebObject getLinkedObject()  {
        String ior;
        _Object obj;
        WebObject wo;
        if (link != null)  {
            if ((obj = link.getLinkedObject()) != null)  {
                wo = (WebObject)new WebObjectImpl(this.dbh,obj,link.getLinkedObjectInfo(),this.templateName);
                ((WebObjectImpl)wo).setMetadata(link.getLinkedObjectDbMetadata());
                return wo;
            }
        }
        else if (ld != null)  {
            if ((ior = ld.getLinkedObjectIOR()) != null)
                return (WebObject)new WebObjectImpl(this.dbh,ior,this.templateName);
        }
        return null;
    }
    
    public DwpLink getDwpLink() {
        return link;
    }
    
    /**
     * Returns the link's or data's own template name, not the default resolved in the constructor,
     * so it can be null even when the linked object got a template.
     */
    public String getTemplateName()  {
        if (link != null) return link.templateName;
        if (ld != null) return ld.getTemplateName();
        return null;
    }
}
