/*
 * Read-only view of one web-type template: name, scope, path, JSP path, default flag and
 * site-config Property.
 */
package com.evmefen.wa.render;

import com.evmefen.siteconfig.Property;

public interface WebTypeTemplate
	{
	public abstract String getName();
	public abstract String getScope();
	public abstract String getPath();
	public abstract String getJspPath();
	public abstract boolean getIsDefault();
	public abstract Property getProperty();
	}
