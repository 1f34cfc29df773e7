package com.evmefen.wa.util;

import EOM.ObjectInfo;
import EOM._Object;

import com.evmefen.wa.render.WebPageData;

import org.w3c.dom.Document;

/**
 * Interface for cached object.
 */
public interface CachedObjectData {
	/**
	 * Returns extended broker {@link _Object}.
	 * 
	 * @return	{@link _Object} of corresponding to this cached object.
	 */
	_Object getObject();
	
	/**
	 * Returns broker {@link ObjectInfo}.
	 * 
	 * @return Object Info of the corresponding object.
	 */
	ObjectInfo getObjectInfo();
	
	/**
	 * Returns DWP or DWC content as byte array.
	 * 
	 * @return	byte array representing DWP or DWC of corresponding object.
	 */
	byte[] getContent();
	
	/**
	 * Return the DWP/DWC content as an XML document.
	 * 
	 * @return	build DWP/DWC document.
	 */
	Document getContentDocument();
	
	
	/**
	 * returns the DTD 'data' section of the DBmetadata : as DOM doc,
	 * or null if there is no DTD on the DB metadata
	 */
	Document getDbMetadata();

	/**
	 * returns the WebPageData for the underlying object ('which' defaults to main),
	 * null if the object is not a Web-aware type, or not present in the DWP/DWC section.
	 * @return {@link WebPageData} web page of the underlying object ('which' defaults to main),
	 * null if the object is not a Web-aware type, or not present in the DWP/DWC section.
	 *  
	 */
	WebPageData getWebPageData();
	
	/**
	 * return the 'path' of the object, that is the location
	 * of the same object in the 'in' role of the 'Realized' relation.
	 * @return path of object.
	 */
	String getPath();
	
}
