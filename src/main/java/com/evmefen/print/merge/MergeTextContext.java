/*
 * Supplies merge settings and lookups: flags for images, starting from scratch, logging and format
 * attributes, plus xpath order, DTD extension and per-content-node id, xpath and format.
 */
package com.evmefen.print.merge;

import com.evmefen.wa.util.EmDtdExt;

import org.w3c.dom.Document;

public interface MergeTextContext {

	public boolean getMergeImages();
	
	public boolean getMergeFromScratch();
	
	public boolean getLogMergedContent();

	public boolean getAddFormat();
	
	public int getXmlOrder(String xp);
	
	public EmDtdExt getDtx(Document doc);

	public String getContentItemId(Object contentNode);
	
	public String getContentItemXPath(Object contentNode);
	
	public String getFormatName(Object contentNode);
}
