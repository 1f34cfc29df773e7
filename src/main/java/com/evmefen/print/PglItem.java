/*
 * One layout item inside a content block; apart from the parent it reads its values as attributes
 * of its Property, and it can write those attributes out.
 */
package com.evmefen.print;

public interface PglItem extends GenericItem {
    public String getId();
    public String getChannel();
    public String getType();
    public String getFormat();
    public String getXstyle();
    public String getShapeRef();
    public String getColumnGap();
    public String getXPath();
    public PglContent getParent();
    public String getAttribute(String attName);
    public StringBuffer serialiseAttributes(StringBuffer sb, char quoteChar);
}
