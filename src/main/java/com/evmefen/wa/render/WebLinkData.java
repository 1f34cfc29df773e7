/*
 * Snapshot of a DwpLink's position, template name, linked IOR and object info, held apart from the
 * link itself. clone is shallow, so copies share the ObjectInfo reference.
 */
package com.evmefen.wa.render;

import EOM.ObjectInfo;

import com.evmefen.wa.util.DwpLink;

public class WebLinkData implements Cloneable  {
    
    private int position;
    private String templateName;
    private String linkedObjectIOR;
    private ObjectInfo linkedObjectInfo;
    
    public WebLinkData(DwpLink dwpLink)  {
        this.position = dwpLink.getPosition();
        this.templateName = dwpLink.getTemplateName();
        this.linkedObjectIOR = dwpLink.getLinkedObjectIOR();
        this.linkedObjectInfo = dwpLink.getLinkedObjectInfo();
    }  
    
    public Object clone() {
        try {
            WebLinkData cloned = (WebLinkData)super.clone();
            return cloned;
        }
        catch (CloneNotSupportedException ex)  {
            return null;
        }
    }
    
    public int getPosition()  {
        return this.position;
    }
    
    public String getTemplateName() {
        return this.templateName;
    }
    
    public String getLinkedObjectIOR()  {
        return linkedObjectIOR;
    }
    
    public ObjectInfo getLinkedObjectInfo()  {
        return linkedObjectInfo;
    }
    
    /**
     * Takes both target fields from the other link so the IOR and its info stay consistent, while
     * position and template name are kept.
     */
    public void replaceLinkedObject(DwpLink fromDwpLink) {
        linkedObjectIOR = fromDwpLink.getLinkedObjectIOR();
        linkedObjectInfo = fromDwpLink.getLinkedObjectInfo();
    }
}
