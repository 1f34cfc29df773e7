/*
 * Adapts the util-package Hyperlinks to the render interface. Every getter forwards to the wrapped
 * object except getMethodeObjects, which rewraps its results through the stored helper.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Hyperlink;

class HyperlinksImpl implements Hyperlinks  {
    com.evmefen.wa.util.Hyperlinks hyperlinks;
    EomDbHelperImpl                   dbh;
    
    HyperlinksImpl(com.evmefen.wa.util.Hyperlinks hyperlinks,EomDbHelperImpl dbh)  {
        this.hyperlinks = hyperlinks;
        this.dbh = dbh;
    }
    
    public String[] getAllURLs() {
        return this.hyperlinks.getAllURLs();
    }
    
    public String[] getMethodeURLs() {
        return this.hyperlinks.getMethodeURLs();
    }
    
    public String[] getMethodeURLsBroken() {
        return this.hyperlinks.getMethodeURLsBroken();
    }
    
    public String[] getRestURLs() {
        return this.hyperlinks.getRestURLs();
    }
    
    public WebObject[] getMethodeObjects() {
        // The wrapped objects are cast to EomDbObject[], and each becomes a WebObjectImpl bound to
        // dbh so it uses that helper's session and web types. A new array of the same length and
        // order is built on every call.
        EomDbObject moa[] = (EomDbObject[])this.hyperlinks.getMethodeObjects();
        WebObjectImpl a[] = new WebObjectImpl[moa.length];
        for (int j=0; j<a.length; j++) a[j] = new WebObjectImpl(this.dbh,moa[j]);
        return (WebObject[])a;
    }
    
    public String[] getAllURLsContextPaths() {
        return this.hyperlinks.getAllURLsContextPaths();
    }
    
    public String[] getMethodeObjectsContextPaths() {
        return this.hyperlinks.getMethodeObjectsContextPaths();
    }
    
    public Hyperlink[] getHyperlinks() {
        return this.hyperlinks.getHyperlinks();
    }
}
