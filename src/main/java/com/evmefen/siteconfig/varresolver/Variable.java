/*
 * A function that ignores its arguments and current object, returning the value last set.
 */
package com.evmefen.siteconfig.varresolver;

public class Variable implements IFunction
{
	private Object m_value;

	public Variable(Object value)
	{
		m_value = value;
	}

	public void set(Object value)
	{
		m_value = value;
	}

	public Object invoke(Object[] arguments, Object currentObject) throws Exception
	{
		return m_value;
	}
}
