/*
 * A WebObject laid out in named zones, with output and page templates, a lookup of zones by name
 * and the link candidates held on its pasteboard.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.DwpLink;

import java.util.Map;

public interface WebContainer extends WebObject {
    
    public int             getZonesCount() throws Exception;
    public WebZone[]       getZones() throws Exception;
    public WebZone         getZone(String zoneName) throws Exception;
    
    public String getOutputTemplate() throws Exception;
    public String getPageTemplate() throws Exception;
    public Map    getNameToZoneMap() throws Exception;
    public DwpLink[] getPasteboardDwpLinks() throws Exception;
    
}
