/*
 * Declares access to a repository object, its database, its object info and a map of the pages
 * linked to it.
 */
package com.evmefen.print;

import EOM.ObjectInfo;
import EOM._Object;

import com.evmefen.wa.util.EomDb;

import java.util.Map;

public interface PrintableObject {
	
	Map getPages() throws Exception;
	EomDb getEomDb();
	_Object getObject();
	ObjectInfo getInfo() throws Exception;
}
