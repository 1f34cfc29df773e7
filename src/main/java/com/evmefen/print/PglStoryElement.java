/*
 * Declares a story element's id, type, channel and subject, its contents, and a link back to the
 * story that owns it.
 */
package com.evmefen.print;

public interface PglStoryElement
extends GenericItem {

	public String getId();
	public String getType();
	public String getChannel();
	public String getSubject();
	public PglContent[] getContents();
	public PglStory getParent();
}
