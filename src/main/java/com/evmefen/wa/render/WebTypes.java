package com.evmefen.wa.render;

import org.w3c.dom.Document;

public interface WebTypes
	{
	/**
	 * WebTypesGraph uses getType("*") as the root type that every supertype edge leaves out.
	 */
	public abstract WebType getType( String name );
	public abstract WebType getType( String scope, String name );
	public abstract WebType getTypeFromEomType( String eomType );
	/**
	 *  This is the XPath to the Metadata element which contains the name of the WebType.
	 */
	public abstract String getWebTypeXPath();
	public abstract WebType getTypeUsingMetadata( String metadata );
	public abstract WebType getTypeUsingMetadata( Document document );
	/**
	 * The argument order differs between the overloads: here scope comes first, but in the
	 * Document form scope comes second.
	 */
	public abstract WebType getTypeUsingMetadata( String scope, String metadata );
	public abstract WebType getTypeUsingMetadata( Document document, String scope );
	public abstract WebType[] getWebTypes();
	}
