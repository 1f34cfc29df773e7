/*
 * Builds an EomDbHelperImpl from an open session, an existing EomDb or a session IOR string, and
 * each call returns a new helper that has no web types loaded yet.
 */
package com.evmefen.wa.render;

import EOM.Session;

import com.evmefen.wa.util.EomDb;

public class EomDbHelperFactory  {
    
    public static EomDbHelper create(Session eomRepositoryUserSession)  {
        return new EomDbHelperImpl(new EomDb(eomRepositoryUserSession));
    }
    
    public static EomDbHelper create(EomDb eomDb)  {
        return new EomDbHelperImpl(eomDb);
    }
    
    public static EomDbHelper create(String eomRepositorySessionIOR)  {
        return new EomDbHelperImpl(new EomDb(eomRepositorySessionIOR));
    }
    
}
