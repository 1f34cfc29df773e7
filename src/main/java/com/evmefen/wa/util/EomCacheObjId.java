/*
 * Identifies a cached repository object by a short repository id and a long object id, plus a
 * virtual flag and optional virtual parameters. Constructors accept an IOR, a stringified IOR or
 * the raw numbers, and IOR forms read both ids from the IOR's object id, turning the object id
 * into a long through EomDb.loidToLong. The class has no setters.
 */
package com.evmefen.wa.util;

public class EomCacheObjId {
    private short repid;
    private long loid;
    private boolean virtual;
    private String[] virtualParams;

    public EomCacheObjId(IOR ior, boolean virtual) {
        EomObjectId id = ior.getEomObjectId();
        this.repid = id.getDatabaseId();
        this.loid = EomDb.loidToLong(id.getLoid());
        this.virtual = virtual;
    }

    /**
     * A null or unparsable string leaves repid and loid at 0, because the exception is swallowed,
     * so construction never fails here.
     */
    public EomCacheObjId(String stringifiedIOR, boolean virtual) {
        if (stringifiedIOR != null) {
            try {
                EomObjectId id = new IOR(stringifiedIOR).getEomObjectId();
                this.repid = id.getDatabaseId();
                this.loid = EomDb.loidToLong(id.getLoid());
            }
            catch (Exception ex) {
            }
        }
        this.virtual = virtual;
    }

    public EomCacheObjId(short repid, long loid, boolean virtual) {
        this.repid = repid;
        this.loid = loid;
        this.virtual = virtual;
    }

    /**
     * virtual is true exactly when virtualParams is non-null, even for an empty array.
     */
    public EomCacheObjId(IOR ior, String[] virtualParams) {
        EomObjectId id = ior.getEomObjectId();
        this.repid = id.getDatabaseId();
        this.loid = EomDb.loidToLong(id.getLoid());
        this.virtual = virtualParams != null;
        this.virtualParams = virtualParams;
    }

    public EomCacheObjId(String stringifiedIOR, String[] virtualParams) {
        if (stringifiedIOR != null) {
            try {
                EomObjectId id = new IOR(stringifiedIOR).getEomObjectId();
                this.repid = id.getDatabaseId();
                this.loid = EomDb.loidToLong(id.getLoid());
            }
            catch (Exception ex) {
            }
        }
        this.virtual = virtualParams != null;
        this.virtualParams = virtualParams;
    }

    public EomCacheObjId(short repid, long loid, String[] virtualParams) {
        this.repid = repid;
        this.loid = loid;
        this.virtual = virtualParams != null;
        this.virtualParams = virtualParams;
    }

    public short getRepid() {
        return repid;
    }

    public long getLoid() {
        return loid;
    }

    public boolean getVirtual() {
        return virtual;
    }
    
    /**
     * Returns the array held by this object, or null when none was given.
     */
    public String[] getVirtualParams() {
        return this.virtualParams;
    }
        
}
