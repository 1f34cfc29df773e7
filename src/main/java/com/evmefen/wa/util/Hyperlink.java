/*
 * Wraps one hyperlink URL together with the markup it came from, which is either SAX attributes or
 * a DOM element with its HyperlinkType. The crop attributes xtransform and tmx are read lazily on
 * first use from whichever source is present. After that, getHasCrop, getCropData, getCropInfo,
 * getTmx and getXtransform answer from the cached strings. Only the DOM form can be edited,
 * through setResolvedUrl and removeCropData.
 */
package com.evmefen.wa.util;

import com.evmefen.crop.CropInfo;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class Hyperlink {
    
    private static final String QP_RESOLVED = "resolved";
    private static final String CD_TMRECTS = "tmx";
    private static final String CD_XTRANSFORM = "xtransform";
    
    private static int LF_CROP_ATTRS_LOADED = 1;
    
    /**
     * Bit set that holds LF_CROP_ATTRS_LOADED once loadCropAttrs has run, so the attributes are
     * read at most once.
     */
    private int lazyFlags;
    
    private String url;
    private Attributes atts;
    private Element element;
    private HyperlinkType hyperlinkType;
    
    private EomDbObject eomDbObject;

    private String tmStr;
    private String rectsStr;
    private HyperlinkCropData cd;
    
    /**
     * Only url and atts are kept; the other arguments are ignored.
     */
    public Hyperlink(String url, String elementsPath, String namespaceURI, String localName, String qName, Attributes atts) {
        this.url = url;
        this.atts = atts;
    }
    
    public Hyperlink(String url, HyperlinkType ht, Element el) {
        this.url = url;
        hyperlinkType = ht;
        element = el;
    }

    void setEomDbObject(EomDbObject eomDbObject) {
        this.eomDbObject = eomDbObject;
    }

    public String getUrl() {
        return url;
    }
    
    public EomDbObject getEomDbObject() {
        return eomDbObject;
    }
    
    public WebObject getWebObject() {
        // Builds a new WebObjectImpl on each call, and returns null until setEomDbObject supplies
        // a record.
        if(eomDbObject != null)
            return new WebObjectImpl(eomDbObject);
        else return null;
    }
    
    public boolean getHasCrop() {
        if((lazyFlags & LF_CROP_ATTRS_LOADED) == 0) loadCropAttrs();
        return tmStr != null && rectsStr != null;
    }
    
    private void loadCropAttrs() {
        // The flag is set before reading, so a missing attribute is not looked up again.
        lazyFlags |= LF_CROP_ATTRS_LOADED;
        if(element != null) {
            String s = element.getAttribute(CD_XTRANSFORM);
            // DOM getAttribute returns "" for a missing attribute, so only non-empty values are
            // kept; SAX getValue returns null instead.
            if(s.length() > 0) tmStr = s;
            s = element.getAttribute(CD_TMRECTS);
            if(s.length() > 0) rectsStr = s;
        } else if(atts != null) {
            tmStr = atts.getValue(CD_XTRANSFORM);
            rectsStr = atts.getValue(CD_TMRECTS);
        }
    }
    
    public HyperlinkCropData getCropData() {
        if((lazyFlags & LF_CROP_ATTRS_LOADED) == 0) loadCropAttrs();
        // The parsed crop data is cached in cd. If parsing fails, null is returned and parsing is
        // tried again on the next call.
        if(cd == null && tmStr != null && rectsStr != null) {
            try {
                cd = new HyperlinkCropData(tmStr, rectsStr);
            } catch(Exception ex) {
                Logger.getLogger(getClass()).error("getCropData: ", ex);
            }
        }
        return cd;
    }
    
    public CropInfo getCropInfo() {
        if((lazyFlags & LF_CROP_ATTRS_LOADED) == 0) loadCropAttrs();
        if(tmStr != null && rectsStr != null) {
            try {
                // Unlike getCropData, this builds a new CropInfo on every call.
                return new CropInfo(url, tmStr, rectsStr);
            } catch(Exception ex) {
                Logger.getLogger(getClass()).error("getCropInfo: ", ex);
                return null;
            }
        } else return null;
    }
    
    public void setResolvedUrl(String newUrl) {
        String uriAttName;
        if(newUrl != null && hyperlinkType != null && element != null && element.hasAttribute(uriAttName = hyperlinkType.getUriAttributeName())) {
            // Marks the URL with the "resolved" query flag, so "img.jpg" becomes
            // "img.jpg?resolved" and "a?x=1" becomes "a?x=1&resolved". Nothing changes unless the
            // element already has the type's URI attribute.
            element.setAttribute(uriAttName, newUrl + (newUrl.indexOf('?') < 0 ? '?' : '&') + QP_RESOLVED);
        }
    }
    
    public void removeCropData() {
        if(element != null) {
            // The cached tmStr and rectsStr are not cleared, so the crop getters keep returning
            // values loaded earlier.
            element.removeAttribute(CD_XTRANSFORM);
            element.removeAttribute(CD_TMRECTS);
        }
    }

    public String getTmx() {
        if((lazyFlags & LF_CROP_ATTRS_LOADED) == 0) loadCropAttrs();
        return rectsStr;
    }

    public String getXtransform() {
        if((lazyFlags & LF_CROP_ATTRS_LOADED) == 0) loadCropAttrs();
        return tmStr;
    }

    public Element getElement() {
        return element;
    }
}
