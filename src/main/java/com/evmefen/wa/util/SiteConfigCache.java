/*
 * Finds the site configuration that applies to a user and caches the loaded configuration in two
 * static maps, one keyed by user name and one by file path, shared by all instances. The path
 * comes from the user's system attributes if set, then from the repository's configuration URI,
 * then from the default path. Users whose paths are equal share one loaded SiteConfigImpl.
 */
package com.evmefen.wa.util;

import EOM.User;

import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.siteconfig.SiteConfigImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SiteConfigCache {

	public static final String DEFAULT_SITECONFIG_PATH = "/SysConfig/siteConfig.cfg";

	private static final Logger log = Logger.getLogger("sitecfgcache");
	private static final boolean TRACE = true;
	private static final Map<String, SiteConfigImpl> userMap = new HashMap<String, SiteConfigImpl>();
	private static final Map<String, SiteConfigImpl> pathMap = new HashMap<String, SiteConfigImpl>();

	private String defaultSiteConfigPath = DEFAULT_SITECONFIG_PATH;

	public SiteConfigCache() {
	}

	public SiteConfigCache(String defaultSiteConfigPath) {
		this.defaultSiteConfigPath = defaultSiteConfigPath;
	}

	public void setDefaultSiteConfigPath(String defaultSiteConfigPath) {
		this.defaultSiteConfigPath = defaultSiteConfigPath;
	}

	public SiteConfig getSiteConfig(String userName, EomDb db) throws Exception {
		return getSiteConfig(userName, db, defaultSiteConfigPath);
	}

    /**
     * A null userName is resolved from the session's own user, and that User is kept so it is not
     * fetched again.
     */
    public static SiteConfig getSiteConfig(String userName, EomDb db, String defaultSiteConfigPath) throws Exception {
        User u = null;

        if (userName == null) {
            u = db.session.myself();
            userName = u.get_name();
        }

        synchronized (userMap) {
            if (userMap.containsKey(userName)) {
                return userMap.get(userName);
            }
        }

        if (u == null) {
            u = db.session.myself();
        }

        // from user
        String path = u.get_system_attributes();
        SystemMetadata smeta = new SystemMetadata(path);
        path = smeta.getSiteConfig();
        // An empty path is treated as unset, so the search moves on to the repository setting.
        if (path != null && path.length() == 0) {
            path = null;
        }

        // from repository
        if (path == null) {
            path = db.getRepositoryAdmin().get_configuration_uri();
            if (path == null || path.length() == 0) {
                path = defaultSiteConfigPath;
                // A null default falls back to DEFAULT_SITECONFIG_PATH.
                if (defaultSiteConfigPath == null) {
                    path = DEFAULT_SITECONFIG_PATH;
                }
                if (TRACE) {
                    log.debug("using default siteConfig: " + path);
                }
            } else {
                if (TRACE) {
                    log.debug("using eomdb configured siteConfig: " + path);
                }
            }
        } else {
            if (TRACE) {
                log.debug("using user siteConfig: user: " + userName + ", file: " + path);
            }
        }

        if (path != null) {
            // Interning makes threads with equal paths lock the same object, so a path is loaded
            // once and later threads find it in pathMap.
            path = path.intern();
            synchronized (path) {
            	SiteConfigImpl siteConfig;
    			synchronized(pathMap) {
    				// non detto che si riprenda quello del path, puo' stare in un altro thread
    	            siteConfig = pathMap.get(path);
    			}
    			if(siteConfig != null) {
    	            synchronized (userMap) {
    	                userMap.put(userName, siteConfig);
    	            }
    				return siteConfig;
    			}
    			siteConfig = new SiteConfigImpl();
		        // The load runs while the path lock is held but neither map lock is, so lookups
		        // for other users and paths are not blocked.
		        siteConfig.load(path, db, true);
    			synchronized(pathMap) {
    				pathMap.put(path, siteConfig);
    			}
	            synchronized (userMap) {
	                userMap.put(userName, siteConfig);
	            }
            	return siteConfig;
            }
        }

        return null;
    }

}
