/*
 * Keeps a named story and its elements in a plain array that grows by one on each add; getContents
 * gathers, in element order, every content that carries linked objects.
 */
package com.evmefen.print;

public class PglStoryImpl
implements PglStory {
	
	String name;
	PglStoryElementImpl[] storyElements;

	PglStoryImpl(String name) {
		this.name = name;
	}
	
	/**
	 * Copies into an array one slot longer on every add, so the array length always equals the
	 * number of elements added and order is kept; the array stays null until the first call.
	 */
	void addStoryElement(PglStoryElementImpl storyElement) {
		if (storyElements == null) {
			storyElements = new PglStoryElementImpl[1];
			storyElements[0] = storyElement;
		} else {
			PglStoryElementImpl[] grown = new PglStoryElementImpl[storyElements.length + 1];
			System.arraycopy(storyElements, 0, grown, 0, storyElements.length);
			grown[grown.length -1] = storyElement;
			storyElements = grown;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public PglStoryElement[] getStoryElements() {
		return storyElements;
	}
	
	/**
	 * Makes two passes over the same elements: the first counts contents whose linkedObjects is
	 * non-null, the second fills an array of exactly that size. With no elements it returns null;
	 * with elements but no linked contents it returns a zero-length array.
	 */
	public PglContent[] getContents() {
		PglContentImpl[] ca;
		if (storyElements != null) {
			int count = 0;
			PglContentImpl[] contents;
			for (int j=0;j<storyElements.length;++j) {
				if ((contents = storyElements[j].contents) != null) {
					PglLinkedObjectImpl[] linkedObjects;
					for (int k=0;k<contents.length;++k) {
						if ((linkedObjects = contents[k].linkedObjects) != null) {
							++count;
						}
					}
				}
			}
			ca = new PglContentImpl[count];
			int jo = 0;
			for (int j=0;j<storyElements.length;++j) {
				if ((contents = storyElements[j].contents) != null) {
					PglLinkedObjectImpl[] linkedObjects;
					for (int k=0;k<contents.length;++k) {
						if ((linkedObjects = contents[k].linkedObjects) != null) {
							ca[jo++] = contents[k];
						}
					}
				}
			}
		} else {
			ca = null;
		}
		return ca;
	}
}
