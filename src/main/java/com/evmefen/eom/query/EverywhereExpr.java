/*
 * Query expression leaf that holds a single value to match everywhere; it counts as empty until a
 * value is set.
 */
package com.evmefen.eom.query;

public class EverywhereExpr extends QueryExpr
{
	private Object value;

	public boolean isEmpty()
	{
		return value==null;
	}

	/**
	 * There are no children, so there is nothing to prune.
	 */
	public void prune()
	{
	}

	/**
	 * Writes on one line and does not use the indent arguments, unlike the base trace.
	 */
	void trace(int indent, int incr, StringBuffer sb)
	{
		sb.append("Everywhere: ");
		sb.append(value);
		sb.append('\n');
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
