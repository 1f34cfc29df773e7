/*
 * Describes a kind of hyperlink-bearing element: its SpecialElementType category, its channel, the
 * names of the attributes holding URI, width and height, and whether it is an asset or external
 * content.
 */
package com.evmefen.wa.util;

public interface HyperlinkType {
    
    public enum SpecialElementType {
        SET_UNKNOWN,
        SET_IMAGE,
        SET_GRAPHIC,
        SET_AUDIO,
        SET_VIDEO,
        SET_ANCHOR,
        SET_OFFICE,
        SET_OBJECT,
        SET_EXTERNAL_CONTENT,
        SET_EXTERNAL_CONTENT_ITEM
    }
    
    public SpecialElementType getSpecialElementType();
    
    public String getChannel();
    
    public String getUriAttributeName();
    
    public String getWidthAttributeName();
    
    public String getHeightAttributeName();
    
    public boolean isAssetType();
    
    public boolean isExternalContent();
}
