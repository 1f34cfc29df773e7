/*
 * A topic whose name, summary and task items are read lazily from the XML content of its own
 * repository object. The first call to any getter builds a TopicCommon with an inline TopicItem
 * factory and reads name and desc under the root's topic property. Later calls reuse that
 * TopicCommon. Items come from topic/tasks/task, each given a name and due date, and are then
 * linked to their task objects by TopicCommon.
 */
package com.evmefen.topic;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class Topic extends TopicBase
{
	private static final Logger log = Logger.getLogger(Topic.class);
	private static final String TOPIC = "topic";
	private static final String NAME = "name";

	private TopicCommon<TopicItem> topicItems;
	private String summary;
	
	private void makeTopicItems() throws Exception
	{
		topicItems = new TopicCommon<TopicItem>(
				getEomDbObject(),
				new CommonFactory<TopicItem>() {
					
					private static final String DATE_FORMAT = "yyyyMMddHHmmss";
					// Created once per factory on first use and reused for every item's due date.
					private SimpleDateFormat df;

					private SimpleDateFormat getDateFormat() 
					{
						if ( df == null )
						{
							df = new SimpleDateFormat(DATE_FORMAT);
							df.setTimeZone(TimeZone.getTimeZone("UTC"));
						}
						
						return df;
					}
					
					@Override
					public String getDbType() {
						return "EOM::TopicItem";
					}

					@Override
					public TopicItem make() {
						return new TopicItem();
					}

					@Override
					public TopicItem[] makeArray(int size) {
						return new TopicItem[size];
					}

					@Override
					public Property[] getItems(Property rootProp) {
						Property tp, tasks;
						tp=rootProp.getProperty(TOPIC);
						if ( tp != null && (tasks=tp.getProperty("tasks")) != null )
							return tasks.getProperties("task");
						return null;
					}

					@Override
					public void fillItemProperties(TopicItem item, Property itemProp) 
					{
						Property p;
						p = itemProp.getProperty(NAME);
						if ( p != null )
							item.setNameImpl(p.getText());
						
						p = itemProp.getProperty("dl");
						if ( p != null )
						{
							String s = p.getText();
							// Only 14-character values are parsed, as yyyyMMddHHmmss in UTC; other
							// lengths leave the due date null, and parse errors are only logged.
							if ( s!=null && s.length()==14 )
							{								
								try 
								{
									item.setDueDate(getDateFormat().parse(s));
								} 
								catch (ParseException ex) 
								{
									log.error(ex+", parsing due date: " + s);
								}								
							}
						}
					}

				}
			);
		PropertyImpl rootProp = topicItems.getRootProp();
		
		Property tp;
		Property p;
		tp = rootProp.getProperty(TOPIC);
		if ( tp!= null && (p=tp.getProperty(NAME)) != null )
			setNameImpl(p.getText());
		
		Property desc;
		if ( tp != null && (desc=tp.getProperty("desc")) != null )
			summary = desc.getText();
	}

	public TopicItem[] getTopicItems() throws Exception
	{
		if ( topicItems == null )
			makeTopicItems();
		
		return topicItems.getItems();
	}
	
	/**
	 * A name set before loading is replaced by the document's name when the document has one.
	 */
	public String getName() throws Exception
	{
		if ( topicItems == null )
			makeTopicItems();
		
		return getNameImpl();		
	}
	
	public String getSummary() throws Exception
	{
		if ( topicItems == null )
			makeTopicItems();
		
		return summary;		
	}
}
