/*
 * Parses a stringified IOR and keeps its database id and its loid as a long; parse failures
 * propagate as exceptions.
 */
package com.evmefen.wa.util;

public class DbidLoid {
	
	protected short repid;
	protected long loid;

	public DbidLoid(String stringifiedIOR) throws Exception{
		IOR ior = new IOR(stringifiedIOR);
		EomObjectId id = ior.getEomObjectId();
		this.repid = id.getDatabaseId(); 
		this.loid = EomDb.loidToLong(id.getLoid());
	}
	
	public short getRepid() {
		return repid;
	}
	
	public long getLoid() {
		return loid;
	}

}
