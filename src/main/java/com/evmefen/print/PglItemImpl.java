/*
 * Wraps an item's Property. Most getters read attributes from it live on each call, so later
 * changes to the Property show through. The channel and parent are fixed when the item is built.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglItemImpl implements PglItem {
	protected PglContentImpl parent;
    PropertyImpl prop;
	String xpath;
    String channel;

    PglItemImpl(PropertyImpl prop, String channel, PglContentImpl parent) {
        this.prop = prop;
        this.channel = channel;
        this.parent = parent;
    }
	
	public String getId() {
        return prop.getAttribute("id");
	}
	public String getType() {
        return prop.getAttribute("type");
	}
	public String getFormat() {
        return prop.getAttribute("format");
	}
	public String getXstyle() {
        return prop.getAttribute("xstyle");
	}
	public String getShapeRef() {
        return prop.getAttribute("sref");
	}
	public String getColumnGap() {
        // Reads the attribute named "colum-gap" exactly as spelt here.
        return prop.getAttribute("colum-gap");
	}
	public String getXPath() {
		return xpath;
	}
	public PglContent getParent() {
		return parent;
	}
	public String getAttribute(final String attName) {
        return prop.getAttribute(attName);
	}
	public StringBuffer serialiseAttributes(final StringBuffer sb, final char quoteChar) {
        return prop.serialiseAttributes(sb, quoteChar);
	}

    public Property getProperty() {
        return prop;
    }

    public String getChannel() {
        return channel;
    }
}
