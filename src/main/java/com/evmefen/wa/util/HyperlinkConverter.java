/*
 * Maps a hyperlink URI of a given type to a converted URI.
 */
package com.evmefen.wa.util;

public interface HyperlinkConverter {
    
    public URI convertHyperlink(URI uri, HyperlinkType ht);

}
