/*
 * Maps database ids to EomDbHelper instances taken from registered session pools. On first lookup,
 * fillmap asks each pool's repository for its database id; each id is then resolved once and the
 * result, even null, is cached with its pool. releaseSessions hands acquired helpers back to their
 * pools and drops both maps, so the next lookup rebuilds them; destroy also destroys the pools.
 */
package com.evmefen.wa.util;

import EOM.Repository;
import EOM.RepositoryHelper;

import com.evmefen.wa.render.EomDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

public class LoginContext {

    // helpers by database id
    private volatile Map<String, Pair> pmap;

    private static class Pair {
        public Pair(EomDbHelper dbh, SessionPool sp) {
            this.dbh = dbh;
            this.sp = sp;
        }
        EomDbHelper dbh;
        SessionPool sp;
    }

    private static final Logger log = Logger.getLogger(LoginContext.class);

    private List<SessionPool> sessionPoolList;

    /** session pools by database id */
    private Map<String, SessionPool> sessionPoolMap;


    public void addSessionPool(SessionPool sessionPool) {
        if (sessionPoolList == null) {
            sessionPoolList = new ArrayList<SessionPool>();
        }
        sessionPoolList.add(sessionPool);
    }

    public EomDbHelper getEomDbHelper(String dbid) {
        if (pmap == null) {
            // fill only once
            synchronized (this) {
                if (pmap == null) {
                    // sessionPoolMap is filled before the volatile pmap is assigned, so a thread
                    // that sees pmap non-null also sees the filled map.
                    sessionPoolMap = new HashMap<String, SessionPool>();
                    fillmap();
                    pmap = new HashMap<String, Pair>();
                }
            }
        }
        synchronized (pmap) {
            // A cached entry is returned even when its helper is null, so an unknown id is neither
            // looked up again nor given a second helper.
            if (pmap.containsKey(dbid)) {
                // found - could be null - do not acquire
                return pmap.get(dbid).dbh;
            }
            // try
            SessionPool sp = sessionPoolMap.get(dbid);
            EomDbHelper dbh;
            if (sp != null) {
                dbh = sp.acquireEomDbHelper();
            } else {
                dbh = null;
            }
            // add
            pmap.put(dbid, new Pair(dbh, sp));
            return dbh;
        }
    }

    private void fillmap() {
        if (sessionPoolList != null)
            for (SessionPool sp : sessionPoolList) {
                SessionPool.Params params = sp.getParams();
                OrbPool op = sp.getOrbPool();
                // queriyng just a repository, no need to acquire an EomDbHelper
                ORB orb = op.acquireORB();
                // A pool whose repository lookup fails is logged and left out of the map, and its
                // ORB is still released; if two pools report the same id, the later one wins.
                try {
                    OrbHelper orbh = new OrbHelper(orb);
                    Repository rep = RepositoryHelper.narrow(orbh.resolveNamingPath(params.repositoryBindingPath));
                    String dbid = rep.get_property("System/DatabaseId");
                    if (dbid != null) {
                        sessionPoolMap.put(dbid, sp);
                        log.info("DatabaseId: " + dbid + " found for EOMDB repository(NameService path): " + params.repositoryBindingPath);
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                } finally {
                    op.releaseORB(orb);
                }
            }
    }

    public void destroy() {
        releaseSessions();
        if (sessionPoolList != null) {
            for (SessionPool sp : sessionPoolList) {
                sp.destroy();
            }
            sessionPoolList = null;
        }
    }

    public void releaseSessions() {
        // release sessions
        if (pmap != null) {
            for (Pair p : pmap.values()) {
                if (p.sp != null) {
                    p.sp.releaseEomDbHelper(p.dbh);
                }
            }
            // Clearing the maps makes the next getEomDbHelper rebuild them and acquire fresh
            // helpers.
            pmap = null;
            sessionPoolMap = null;
        }
    }

    protected void finalize() {
        releaseSessions();
    }

}
