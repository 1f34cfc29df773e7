package com.evmefen.wa.util;

import EOM.Session;

import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebTypesImpl;

import org.omg.CORBA.ORB;
import org.xml.sax.EntityResolver;

/**
 * Context of cache operations.
 * in fact it is a useful way to abstract the dependence of cache's operations by other modules.
 */

public interface EomCacheContext {

    /**
     * Supplies the ORB, resolver, session and type services that cache operations need, so cache
     * code does not depend on where they come from.
     */
    public ORB getOrb();

    public EntityResolver getEntityResolver();

    public WebTypesImpl getWebTypesImpl();
    
    public Session getSession();

    public CachedObjectData getObjectData(EomCacheObjId objId);    

    public WebObject[] getCorrelated(EomCacheObjId objId, String slot);

    public WebObject[] getCorrelating(EomCacheObjId objId, String slot);
    
}
