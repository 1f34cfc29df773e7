package com.evmefen.eom.query;

/**
 *
 *  Interface implemented by an object that replaces
 *  text strings in &lt;dynamic-metadata&gt; and &lt;dynamic-variable&gt; tags.
 **/


public interface QueryResolver
{
	/**
	 * Returns the replacing string for the named &lt;dynamic-variable&gt; tag
	 */

    public String resolveVariable(String varname);

	/**
	 * Returns the values of the metadata at the given path
	 */

    public String[] resolveMetadataValues(String path);
}
