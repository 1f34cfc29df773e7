/*
 * Case-insensitive variable store: both set and get lowercase the name, and get returns the stored
 * Variable's invoke result, or null when absent.
 */
package com.evmefen.siteconfig.varresolver;

import java.util.HashMap;
import java.util.Map;

public class VariableMap 
{
	private Map m_map = new HashMap();
	
	protected Object get(String name) throws Exception
	{
		Variable variable = (Variable)m_map.get(name.toLowerCase());
		if ( variable != null )
			return variable.invoke(null, null);
		
		return null;
	}
	
	public void set(String name, Object value)
	{
		m_map.put(name.toLowerCase(), new Variable(value));
	}
}
