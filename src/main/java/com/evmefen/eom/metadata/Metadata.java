package com.evmefen.eom.metadata;

import java.util.Date;

import org.w3c.dom.Document;

/**
 *	This class provide high level behaviour to access metadata document
 */
public interface Metadata {

	public MetadataInfo getMetadataInfo();
	public Document getDocument();
	public String toString();
	/**
	 * In MetadataImpl only the first node matched by parentXPath is updated.
	 */
	public void setDateTimeValue(String parentXPath, String childElementName, Date value) throws Exception;
	public void setValue(String parentXPath, String childElementName, String value) throws Exception;

}
