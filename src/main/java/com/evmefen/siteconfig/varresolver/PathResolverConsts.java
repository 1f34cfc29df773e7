/*
 * String constants for path variable names, all lowercase, the form in which VariableMap stores
 * its keys.
 */
package com.evmefen.siteconfig.varresolver;

public interface PathResolverConsts 
{
	public static final String USERNAME = "username";
	public static final String MYSELF = "myself";
	public static final String MYTEAM = "myteam";
	public static final String USERHOME = "userhome";
	public static final String HOME = "home";
	public static final String USERPROFILE = "userprofile";
	public static final String USERCONFIG = "userconfig";
	
	public static final String PRODUCT = "product";
	
	public static final String ISSUEDATE = "issuedate";
	/**
	 * '+' is not an identifier character for Expression, so $issuedate+ reads only issuedate
	 * there; as a plain {issuedate+} section the whole name reaches resolveVariable.
	 */
	public static final String ISSUEDATE_P = "issuedate+";
	public static final String ISSUEDATE_PP = "issuedate++";
	
	public static final String WORKFOLDER = "workfolder";
	public static final String WORKFOLDERDIR = "workfolderdir";
	public static final String WORKFOLDERPATH = "workfolderpath";
	public static final String WORKFOLDERCODE = "workfoldercode";
}
