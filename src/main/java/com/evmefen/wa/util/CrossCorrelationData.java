package com.evmefen.wa.util;

/**
 * Cross correlation data object that holds information of specific cross correlated 
 * object such as dbid, loid and correlation name. 
 * Cross correlation data object can be named correlation or reverse correlation.
 */
public class CrossCorrelationData {
	/**
	 * Database Id that hold current correlated object.
	 */
	private String dbid;
	/**
	 * Lowest object id of current correlated object.
	 */
	private String loid;
	/**
	 * Name of current correlated object.
	 */
	private String correlationName;
	/**
	 * Is this correlation (true) or reverse correlation (false)
	 */
	private boolean correlated;
	
	/**
	 * Fields start null and correlated starts false, so a new instance reads as a reverse
	 * correlation until setCorrelated(true) is called.
	 */
	public CrossCorrelationData() {
		
	}

	/**
	 * Returns database id of correlated object
	 * @return	Database id of correlated object
	 */
	public String getDbid() {
		return dbid;
	}

	/**
	 * Sets database id of correlated object to given dbid
	 * @param dbid	Given correlated object's dbid
	 */
	public void setDbid(String dbid) {
		// Setters store values as given, with no null or format check.
		this.dbid = dbid;
	}

	/**
	 * Returns lowest object id of correlated object
	 * @return	Lowest object id of correlated object
	 */
	public String getLoid() {
		return loid;
	}

	/**
	 * Sets lowest object id of correlated object to given loid
	 * @param loid	Given correlated object's loid
	 */
	public void setLoid(String loid) {
		this.loid = loid;
	}

	/**
	 * Returns correlation name of correlated object
	 * @return	Correlation name of correlated object
	 */
	public String getCorrelationName() {
		return correlationName;
	}

	/**
	 * Sets correlation name of correlated object to given correlation name
	 * @param correlationName	Given correlated object's correlation name
	 */
	public void setCorrelationName(String correlationName) {
		this.correlationName = correlationName;
	}

	/**
	 * Returns true if this is normal correlation otherwise returns false
	 * @return	True if this is normal correlation otherwise false
	 */
	public boolean isCorrelated() {
		return correlated;
	}

	/**
	 * Sets this correlation as normal or reverse correlation if correlation field 
	 * is set true or false respectively.
	 * 
	 * @param correlation True if its normal correlation otherwise false for reverse correlation
	 */
	public void setCorrelated(boolean correlation) {
		this.correlated = correlation;
	}

}
