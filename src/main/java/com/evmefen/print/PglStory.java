/*
 * Declares read access to a story's name, its elements and its contents.
 */
package com.evmefen.print;

public interface PglStory {

	public String getName();
	public PglStoryElement[] getStoryElements();
	public PglContent[] getContents();
}
