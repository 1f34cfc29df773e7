/*
 * A task entry in a topic; its repository object, set by TopicCommon, is narrowed to a Task on
 * first use and cached together with its task info. The assignment and attachment getters return
 * null when there is no task. Attachments are wrapped as EomDbObject using the item's own
 * database.
 */
package com.evmefen.topic;

import EOM.ObjectItem;
import EOM.PermissionDenied;
import EOM.PrincipalItem;
import EOM.RepositoryError;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskInfo;
import EOM._Object;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.util.Date;

public class TopicItem extends TopicBase
{
	private Task task;
	private TaskInfo taskInfo;
	private Date dueDate;
	
	public Task getTask()
	{
		if ( task == null )
		{
			EomDbObject obj = getEomDbObject();
			_Object o;
			if ( obj!=null && (o=obj.getEomObject()) != null )
				task = TaskHelper.narrow(o);
		}
		
		return task;
	}
	
	public TaskInfo getTaskInfo() throws RepositoryError, PermissionDenied 
	{
		// Info is fetched only once; while no task exists both stay null, and each call retries.
		if ( taskInfo == null && getTask() != null )
			taskInfo = task.get_task_info();
		
		return taskInfo;
	}
	
	public Date getDueDate() 
	{
		return dueDate;
	}
	
	public void setDueDate(Date dueDate) 
	{
		this.dueDate = dueDate;
	}

	public String getName()
	{
		return getNameImpl();
	}
	
	public PrincipalItem[] getAssignments() throws PermissionDenied, RepositoryError
	{
		Task t = getTask();
		if ( t != null )
			return t.list_assigned_to();
		
		return null;
	}
	
	public EomDbObject[] getAttachments() throws PermissionDenied, RepositoryError
	{
		Task t = getTask();
		if ( t != null )
		{
			ObjectItem[] oia = getTask().list_objects();
			// An empty object list also yields null rather than an empty array.
			if ( oia!=null && oia.length>0 )
			{
				EomDb db = getEomDbObject().getEomDb();
				EomDbObject[] a = new EomDbObject[oia.length];
				for(int i=0; i<a.length; i++)
					a[i] = new EomDbObject(db, oia[i]);
				
				return a;
			}
		}
		
		return null;
	}
}
