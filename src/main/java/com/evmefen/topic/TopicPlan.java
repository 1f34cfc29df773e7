/*
 * Top of the hierarchy: reads the topic properties of the plan's root property and, through
 * TopicCommon, attaches each Topic to its linked object, after which each Topic loads its own
 * content lazily. The collection is built on the first getTopics call.
 */
package com.evmefen.topic;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDbObject;

public class TopicPlan
{
	private EomDbObject obj;
	private TopicCommon<Topic> topics;

	public TopicPlan(EomDbObject eomDbObject) 
	{
		this.obj = eomDbObject;
	}
	
	public EomDbObject getEomDbObject()
	{
		return obj;
	}
	
	private void makeTopics() 
	{
		topics = new TopicCommon<Topic>(
				obj,
				new CommonFactory<Topic>() {
			
					@Override
					public String getDbType() {
						return "EOM::Topic";
					}
			
					@Override
					public Topic make() {
						return new Topic();
					}
			
					@Override
					public Topic[] makeArray(int size) {
						return new Topic[size];
					}
			
					@Override
					public Property[] getItems(Property rootProp) {
						return rootProp.getProperties("topic");
					}
			
					@Override
					public void fillItemProperties(Topic item, Property itemProp) {
					}
			
				}
			);
	}
	
	public Topic[] getTopics() throws Exception
	{
		if ( topics == null )
			makeTopics();
		
		return topics.getItems();
	}
}
