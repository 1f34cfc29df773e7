/*
 * Holds Property objects by path in a static map that all instances share; the constructor sets up
 * nothing. A lookup checks the map, then locks the interned path, checks again and loads through
 * PropertyImpl, so each path is loaded once per process.
 */
package com.evmefen.wa.util;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PropertyCache
{
	private static final Logger log=Logger.getLogger("propcache");
	private static Map pathmap=new HashMap();

	public PropertyCache()
	{
	}
	
	public static Property getProperty(String propertyPath,EomDb db)throws Exception
	{
		synchronized(pathmap)
		{
			if(pathmap.containsKey(propertyPath))
			{
				return ((Property)pathmap.get(propertyPath));
			}
		}
		
		// The interned string is the per-path lock, letting different paths load at the same time.
		propertyPath=propertyPath.intern();
		
		synchronized (propertyPath)
		{
			synchronized(pathmap)
			{
				if(pathmap.containsKey(propertyPath))
					return ((Property)pathmap.get(propertyPath));
			}

			log.debug("loading property file: "+propertyPath);

			// If loading throws, nothing is stored and the next call retries.
			PropertyImpl prop=PropertyImpl.load(propertyPath,db);
			synchronized(pathmap)
			{
				pathmap.put(propertyPath,prop);
			}
			return prop;
		}
	}
}
