/*
 * Backs a story element with its property, a channel and a parent story; id and type are read from
 * the property once, while contents is filled in later by code in this package.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PglStoryElementImpl
implements PglStoryElement {
	
	PglStoryImpl parent;
	PropertyImpl prop;
	String id;
	String type;
	String subject;
	String channel;
	/**
	 * Stays null until assigned; PglStoryImpl.getContents reads this field directly rather than
	 * through the getter.
	 */
	PglContentImpl[] contents;
	
	PglStoryElementImpl(PropertyImpl prop,
						String channel,
						PglStoryImpl parent) {
		this.prop = prop;
		this.parent = parent;
		this.channel = channel;
		// id and type are captured here, but getSubject reads the property again on every call.
		id = prop.getAttribute("id");
		type = prop.getAttribute("type");
	}

	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getSubject() {
		return prop.getAttribute("subject");
	}

	public PglContent[] getContents() {
		return contents;
	}
	
	public PglStory getParent() {
		return parent;
	}

	public Property getProperty() {
		return prop;
	}

	public String getChannel() {
		return channel;
	}

}
