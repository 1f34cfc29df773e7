/*
 * Declares how a web type is described: name, named zones, templates with a default (optionally
 * per channel), lookup by name or JSP path, supertypes with a subtype test, URL parameters and a
 * site-config Property with a named search.
 */
package com.evmefen.wa.render;

import com.evmefen.siteconfig.Property;

public interface WebType
	{
	public abstract String getName();
	public abstract WebZoneType getZone( String name );
	public abstract WebZoneType[] getZones();
	public abstract boolean isSubtypeOf( WebType type );
	public abstract boolean getIsSubtypeOf( WebType type );
	public abstract String getDefaultTemplateName();
	public abstract WebTypeTemplate[] getTemplates();
	public abstract WebTypeTemplate getDefaultTemplate();
	public abstract WebTypeTemplate getDefaultTemplate( String channel );
	public abstract WebTypeTemplate getTemplate( String name );
	public abstract WebTypeTemplate getTemplateByJspPath( String jspPath );
	public abstract WebType[] getSuperTypes();
	public abstract UrlParam[] getUrlParams();
	public abstract Property getProperty();
	public abstract Property searchProperty( String name );
	}
