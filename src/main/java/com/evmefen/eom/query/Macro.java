/*
 * Base for named query macros; each subclass supplies toString to render itself as query markup.
 */
package com.evmefen.eom.query;

public abstract class Macro
{
	protected String name;

	public String getName()
	{
		return name;
	}

	public abstract String toString();

	protected Macro(String name)
	{
		this.name = name;
	}
}
