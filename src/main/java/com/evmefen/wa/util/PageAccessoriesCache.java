/*
 * Caches loaded PageAccessories in two maps, one keyed by work-folder path and one keyed by
 * configuration path, so callers may share the same instance. The work-folder lookup asks the site
 * configuration for the folder's configuration path and falls back to the default path. It then
 * calls the path lookup and records the result under the folder. The path lookup loads each path
 * once per cache, using the interned path string as a per-path lock and checking the map again
 * inside it.
 */
package com.evmefen.wa.util;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.PageAccessoriesImpl;
import com.evmefen.siteconfig.SiteConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Cache e loader di pageAccessories  NOTA: l'istanza ritornata da getPageAccessories "puo" essere shared in più punti dell'applicazione.
 *
 */
public class PageAccessoriesCache
{
	static final Logger log=Logger.getLogger("pgxcache");
	/**
	 * Used when no site configuration is available or it returns no path for the folder; the
	 * second constructor replaces it.
	 */
	String defaultPageAcessoriesPath="/SysConfig/pageAccessories.cfg";

	/**
	 * Work-folder entries hold the same objects as pathmap, so folders that resolve to one path
	 * share one instance.
	 */
	Map wfmap;
	Map pathmap;
	
	public PageAccessoriesCache()
	{
		wfmap=new HashMap();
		pathmap=new HashMap();
	}

	public PageAccessoriesCache(String defaultPageAcessoriesPath)
	{
		this();
		this.defaultPageAcessoriesPath=defaultPageAcessoriesPath;
	}

	/**
	 * Cerca il cfg della workfolder se c'è e lo ritorna, altrimenti ritorna quello di default
	 */
	public PageAccessories getPageAccessories(String workFolderNamePath,SiteConfigCache siteConfigCache,EomDb db)throws Exception
	{
		log.debug("@== get page acc.: workfolder: "+workFolderNamePath);
		// A cached folder is answered before the db check, so it is returned even when db is null.
		synchronized(wfmap)
		{
			if(wfmap.containsKey(workFolderNamePath))
				return (PageAccessories)wfmap.get(workFolderNamePath);
		}

		// With no db an uncached folder cannot be resolved; null is returned and nothing is
		// cached.
		if(db==null)return null;

		String path=null;
		SiteConfig siteConfig=null;

		// The site configuration is consulted only when both folder path and cache are given; a
		// null folder path goes straight to the default path.
		if(workFolderNamePath!=null && siteConfigCache!=null && (siteConfig=siteConfigCache.getSiteConfig(null,db))!=null)
			path=siteConfig.getPageAccessoriesPath(workFolderNamePath);

		if(path==null)
			path=defaultPageAcessoriesPath;

		if(path!=null)
		{
			PageAccessoriesImpl pgacc=(PageAccessoriesImpl)getPageAccessories(path,db);

			synchronized(wfmap)
			{
				// This write is not under the per-path lock, so two threads may both resolve the
				// same folder; both store the instance held in pathmap.
				wfmap.put(workFolderNamePath,pgacc);
			}
			return pgacc;
		}

		return null;
	}

	public PageAccessories getPageAccessories(String pageAccessoriesPath,EomDb db)throws Exception
	{
		synchronized(pathmap)
		{
			if(pathmap.containsKey(pageAccessoriesPath))
				return (PageAccessories)pathmap.get(pageAccessoriesPath);
		}

		// Equal path strings become one object, so locking it serialises loads of the same path
		// while different paths load in parallel.
		pageAccessoriesPath=pageAccessoriesPath.intern();
		synchronized (pageAccessoriesPath)
		{
			synchronized(pathmap)
			{
				// Checked again because another thread may have loaded this path while this one
				// waited for the lock.
				if(pathmap.containsKey(pageAccessoriesPath))
					return (PageAccessories)pathmap.get(pageAccessoriesPath);
			}

			log.debug("loading page accessories: "+pageAccessoriesPath);

			PageAccessoriesImpl pgacc=new PageAccessoriesImpl();
			// If load throws, nothing is stored and the next call tries to load again.
			pgacc.load(pageAccessoriesPath,db);
			
			synchronized(pathmap)
			{
				pathmap.put(pageAccessoriesPath,pgacc);
			}
			
			return pgacc;
		}
	}
}
