/*
 * Strategy TopicCommon uses to create items, select and fill their properties, and match linked
 * objects by type.
 */
package com.evmefen.topic;

import com.evmefen.siteconfig.Property;

public interface CommonFactory<T> 
{
	public T make();
	
	public T[] makeArray(int size);
	
	public String getDbType();
	
	public Property[] getItems(Property rootProp);
	
	public void fillItemProperties(T item, Property itemProp);
}
