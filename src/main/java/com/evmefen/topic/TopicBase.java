/*
 * Shared state for Topic and TopicItem: repository object, id, and a name only subclasses set; the
 * no-argument constructor leaves all three null until TopicCommon assigns id and object.
 */
package com.evmefen.topic;

import com.evmefen.wa.util.EomDbObject;

public class TopicBase 
{
	private EomDbObject obj;
	private String id;
	private String name;

	public TopicBase()
	{
		
	}
	
	public TopicBase(EomDbObject obj, String id)
	{
		this.obj = obj;
		this.id = id;
	}
	
	public EomDbObject getEomDbObject()
	{
		return obj;
	}
	
	public String getId() 
	{
		return id;
	}

	public void setObj(EomDbObject obj) 
	{
		this.obj = obj;
	}

	public void setId(String id) 
	{
		this.id = id;
	}

	protected String getNameImpl()
	{
		return name;
	}
	
	protected void setNameImpl(String name)
	{
		this.name = name;
	}
}
