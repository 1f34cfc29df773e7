/*
 * Describes a story item that can be merged into a page: whether it is mergeable and has a
 * destination, its source identity and path, destination and source content as bytes, status flags
 * set during the merge, and the source's Pgl array.
 */
package com.evmefen.print.merge;

import com.evmefen.print.Pgl;

public interface MergeableStoryItem {

	public boolean isMergeable();
	
	public boolean hasDestinationObject();
	
	
	public boolean getIsXml();
	
	public String getSourceName();

	public String getSourceLoid();
	
	public String getSourceUuid();

	public String getSourcePath() throws Exception;
	
	
	public byte[] readDestinationContent() throws Exception;
	
	public void bindSourceVersionAndFormat() throws Exception;
	
	public byte[] getSourceContentBuffer() throws Exception;
	
	
	
	public void setSourceContentBuffer(byte[] buffer);
	
	public void setNeedsHyperlinksResolution(boolean b);
	
	public void setMerged(boolean b);
	
	public void setContentChanged(boolean b);
	
	public void setProcessed(boolean b);
	
	
	
	
	
	public Pgl[] getSourcePgxPglArray();
	
	
}
