package com.evmefen.wa.util;

/**
 * Holder for the arrays of one hyperlink scan. The fields are package-private, so code in this
 * package can set them directly. Each getter returns null until its field is set.
 */
public class Hyperlinks {
	Hyperlink hyperlinks[];

	/**
	 * All URLs
	 */
	String allURLs[];

	/**
	 * Methode URLs
	 */
	String methodeURLs[];

	/**
	 * Broken Methode URLs
	 */
	String methodeURLsBroken[];

	/**
	 * Remaining URLs
	 */
	String restURLs[];

	/**
	 * Methode objects
	 */
	EomDbObject methodeObjects[];

	/**
	 * URLs of the methodeObjects
	 */
	String methodeObjectsURLs[];

	/**
	 * allURLs contextPaths
	 */
	String allURLsContextPaths[];
	
	/**
	 * methodeObjectsContextPaths
	 */
	String methodeObjectsContextPaths[];

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes are seen by every other
	 * reader. The same holds for every getter below.
	 */
	public Hyperlink[] getHyperlinks() {
		return hyperlinks;
	}

	/**
	 * Method getAllURLs.
	 * 
	 * @return String[] Hyperlinks.allURLs
	 */
	public String[] getAllURLs() {
		return allURLs;
	}

	/**
	 * Method getMethodeURLs.
	 * 
	 * @return String[] Hyperlinks.methodeURLs
	 */
	public String[] getMethodeURLs() {
		return methodeURLs;
	}

	
	/**
	 * Method getMethodeURLsBroken.
	 * 
	 * @return String[] Hyperlinks.methodeURLsBroken
	 */
	public String[] getMethodeURLsBroken() {
		return methodeURLsBroken;
	}
	
	/**
	 * Method getRestURLs.
	 * 
	 * @return String[] Hyperlinks.restURLs
	 */
	public String[] getRestURLs() {
		return restURLs;
	}

	/**
	 * Method getMethodeObjects.
	 * 
	 * @return EomDbObject[] Hyperlinks.methodeObjects
	 */
	public EomDbObject[] getMethodeObjects() {
		return methodeObjects;
	}

	/**
	 * Method getMethodeObjectsURLs.
	 * 
	 * @return String[] Hyperlinks.methodeObjectsURLs
	 */
	public String[] getMethodeObjectsURLs() {
		return methodeObjectsURLs;
	}
	
	/**
	 * Method getAllURLsContextPaths.
	 * 
	 * @return String[] Hyperlinks.allURLsContextPaths
	 */
	public String[] getAllURLsContextPaths() {
		return allURLsContextPaths;
	}
	
	/**
	 * Method getMethodeObjectsContextPaths.
	 * 
	 * @return String[] Hyperlinks.methodeObjectsContextPaths
	 */
	public String[] getMethodeObjectsContextPaths() {
		return methodeObjectsContextPaths;
	}

}
