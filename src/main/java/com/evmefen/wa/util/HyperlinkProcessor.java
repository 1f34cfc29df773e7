/*
 * Callback given a hyperlink URL with the SAX element data where it appears.
 */
package com.evmefen.wa.util;

import org.xml.sax.Attributes;

public interface HyperlinkProcessor {
    
    public void processHyperlink(String url, String elementsPath, String namespaceURI, String localName, String qName, Attributes atts) throws Exception;

}
