package com.evmefen.siteconfig.varresolver;

/**
 * A callable that takes positional argument values and the current object. It may throw to stop
 * resolution.
 */
public interface IFunction 
{
	public Object invoke(Object[] arguments, Object currentObject) throws Exception;
}
