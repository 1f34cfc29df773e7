/*
 * Caches PageGrid objects by grid href. The one-argument lookup only reads the map. The
 * three-argument lookup loads the grid through PropertyImpl on first request, serialising loads
 * per href with the interned string, and stores the result.
 */
package com.evmefen.wa.util;

import com.evmefen.print.PageGrid;
import com.evmefen.print.PageGridImpl;
import com.evmefen.siteconfig.PropertyImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PageGridCache
{
	private Map<String,PageGridImpl> gmap;

	public PageGridCache()
	{
		gmap=new HashMap<String,PageGridImpl>();
	}

	public PageGrid getPageGrid(String gridHref)
	{
		//seleziona la griglia
		synchronized (gmap)
		{
			// Returns null for an href that has not been loaded yet.
			return gmap.get(gridHref);
		}
	}
	/**
	 * Carica (se necessario) e ritorna la griglia
	 */
	public PageGrid getPageGrid(String gridHref,EomDb db,String ptUnit)
	{
		//seleziona la griglia
		if(gridHref==null || gridHref.length()<=0)return null;
		
		// Interning makes equal hrefs one lock object, so the same grid is never loaded twice at
		// once.
		gridHref=gridHref.intern();
		synchronized (gridHref)
		{
			synchronized (gmap)
			{
				if(gmap.containsKey(gridHref))
					return gmap.get(gridHref);
			}
			PageGridImpl grid=new PageGridImpl();
			try
			{
				PropertyImpl prop = PropertyImpl.load(gridHref,db);
				// ptUnit matters only on the first load; later calls get the cached grid whatever
				// unit they pass.
				grid.load(prop,ptUnit);
			}
			catch(Exception ex)
			{
				// The grid is still cached after a failed load, so later calls return it without
				// loading again.
				Logger.getLogger( PageGridCache.class).error("getPageGrid: ",ex);
			}
			synchronized (gmap)
			{
				gmap.put(gridHref,grid);
			}
			return grid;
		}
		
	}
}
