/*
 * Holds the name, mode and recursion flag of a path filter and writes them into a query as a
 * q:Path element.
 */
package com.evmefen.eom.query;

import com.evmefen.wa.util.Xml;

/**
 Corrisponde ad un elemento <path>
*/
//<q:Path name='/example/folder' mode='EXCLUDE' recursive='YES'/>

public
class WherePath
{
    public static final String MODE_INCLUDE="INCLUDE";
    public static final String MODE_EXCLUDE="EXCLUDE";
    public static final String RECURSIVE_NO="NO";
    
    public String name;
    public String mode;
    public String recursive;
    
    public WherePath(String name,String mode,String recursive) {
        this.name=name;
        this.mode=mode;
        this.recursive=recursive;
    }
    
    /**
     * Appends nothing when name is null. Otherwise it writes a newline and a self-closing element,
     * escaping only the name, and falls back to INCLUDE and NO for a null mode or recursive flag.
     * Returns the same buffer so calls can be chained.
     */
    StringBuffer serialise(StringBuffer sb) {
        if (this.name != null) {
            sb.append("\n<q:Path name='");
            Xml.appendXmlAttributeValue(sb,this.name,'\'');
            sb.append("' mode='");
            if (this.mode != null) {
                sb.append(this.mode);
            } else {
                sb.append(WherePath.MODE_INCLUDE);
            }
            sb.append("' recursive='");
            if (this.recursive != null) {
                sb.append(this.recursive);
            } else {
                sb.append(WherePath.RECURSIVE_NO);
            }
            sb.append("'/>");
        }
        return sb;
    }
    
}
