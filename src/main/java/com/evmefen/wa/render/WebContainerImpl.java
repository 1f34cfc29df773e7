/*
 * Serves zone and template data for a web object from one of two sources: a Dwp loaded from the
 * repository, or prebuilt WebPageData. When dwp is set, the zone getters use it alone. The
 * template getters fall back to pageData when the dwp value is null and return "" when neither
 * source has one. Each zone is wrapped in a new WebZoneImpl bound to the owner's helper.
 */
package com.evmefen.wa.render;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;

import java.util.HashMap;
import java.util.Map;

class WebContainerImpl {
    
    WebObjectImpl   webObjectImpl;
    Dwp             dwp;
    WebPageData     pageData;
    
    /**
     * Loads the Dwp for the wrapped object with the helper's EomDb and web types. A failed load
     * leaves dwp null, and with no pageData the container then reports a zone count of 0 and null
     * from getZones.
     */
    WebContainerImpl(WebObjectImpl webObjectImpl) throws Exception {
        this.webObjectImpl = webObjectImpl;
        this.dwp = new Dwp(webObjectImpl.dbh.eomDb,webObjectImpl.obj,webObjectImpl.dbh.getWebTypes());
        if (this.dwp.load(true) == false) this.dwp = null;
    }
    
    WebContainerImpl(WebObjectImpl webObjectImpl, Dwp dwp) {
        this.webObjectImpl = webObjectImpl;
        this.dwp = dwp;
    }
    
    WebContainerImpl(WebObjectImpl webObjectImpl, WebPageData pageData) {
        this.webObjectImpl = webObjectImpl;
        this.pageData = pageData;
    }
    
    public int getZonesCount() {
        Dwp.PartPage pp[];
        if (dwp != null) {
            if ((pp = dwp.getPartPages()) != null) return pp.length;
        }
        else
        if (pageData != null) return pageData.getZones().length;
        return 0;
    }
    
    public WebZone[] getZones() throws PermissionDenied, RepositoryError {
            
        if (dwp != null ) return toWebZones(dwp.getPartPages());
        if (pageData != null) {
            WebZoneData zd [] = pageData.getZones();
            WebZoneImpl wz [] = new WebZoneImpl[zd.length];
            for (int j=0; j<zd.length; j++)
                wz[j] = new WebZoneImpl(webObjectImpl.dbh,zd[j],webObjectImpl);
            return wz;
        }
        return null;
    }
    
    /**
     * Keyed by zone name, so a later zone with a duplicate name replaces an earlier one. Any
     * exception from getZones or getName is swallowed, and the map built so far is returned.
     */
    public Map getNameToZoneMap() {
        HashMap map = new HashMap();
        try {
            WebZone z[] = getZones();
            if (z != null) {
                for (int j=0; j<z.length; j++)
                    map.put(z[j].getName(),(WebZone)z[j]);
            }
        }
        catch (Exception ex) {}
        return map;
    }
    
    /**
     * With a dwp, the name goes to dwp.getPartPage; otherwise the pageData zones are scanned for
     * the first exact, case-sensitive match. Returns null if nothing matches, and zoneName must
     * not be null in the pageData branch.
     */
    public WebZone getZone(String zoneName) throws PermissionDenied, RepositoryError {
        
        Dwp.PartPage pp;
        if (dwp != null ) {
            if ((pp = dwp.getPartPage(zoneName)) != null) {
                return new WebZoneImpl(webObjectImpl.dbh,pp,webObjectImpl);
            }
        }
        else 
        if (pageData != null) {
            WebZoneData zd [] = pageData.getZones();
            for (int j=0; j<zd.length; j++) {
                if (zoneName.equals(zd[j].getName()))
                    return new WebZoneImpl(webObjectImpl.dbh,zd[j],webObjectImpl);
            }
        }
        return null;
    }
    
    public String getOutputTemplate() {
        if (dwp != null && dwp.outputTemplate != null) 
            return dwp.outputTemplate;
        if (pageData != null && pageData.getOutputTemplate() != null) 
            return pageData.getOutputTemplate();
        return "";
    }
    
    public String getPageTemplate() {
        if (dwp != null && dwp.pageTemplate != null) 
            return dwp.pageTemplate;
        if (pageData != null && pageData.getPageTemplate() != null) 
            return pageData.getPageTemplate();
        return "";
    }
        
    /**
     * Wraps each part page in order; a null array gives an empty array, not null.
     */
    public WebZone[] toWebZones(Dwp.PartPage[] partPages) throws PermissionDenied, RepositoryError {
        if (partPages != null) {
            WebZoneImpl zones[] = new WebZoneImpl[partPages.length];
            for (int j=0; j<partPages.length; j++) 
                zones[j] = new WebZoneImpl(webObjectImpl.dbh,partPages[j],webObjectImpl);
            return zones;
        }
        return (WebZone[])new WebZoneImpl[0];
    }
    
    /**
     * Only a dwp-backed container has pasteboard links; otherwise this returns null.
     */
    public DwpLink[] getPasteboardDwpLinks()  {
        if (dwp != null)  return dwp.getCandidates();
        return null;
    }

}
