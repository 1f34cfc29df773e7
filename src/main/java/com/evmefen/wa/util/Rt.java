/*
 * Gives a thread a numeric id by calling getId through reflection, and falls back to a class-wide
 * counter under a lock when that call fails.
 */
package com.evmefen.wa.util;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class Rt
{
	static final Logger log=Logger.getLogger(Rt.class.getName());
	static long tcount;
	
	public static long getThreadId(Thread t)
	{
		try
		{
			Method m=t.getClass().getMethod("getId");
			return (Long)m.invoke(t,(Object[])null);
		}
		catch(NoSuchMethodException ex)
		{
		}
		catch(Exception ex)
		{
			log.error(ex);
		}

		//alloca id dal contatore
		synchronized (Rt.class)
		{
			tcount++;
			return tcount;
		}
	}
}
