/*
 * Static helpers that split a path at its last separator ('/' by default) and a name at its last
 * dot, and that collapse runs of slashes. Example: "a/b/c.tar.gz" gives folder "a/b" and name
 * "c.tar.gz"; that name gives base "c.tar" and extension ".gz". The split helpers return null for
 * null input.
 */
package com.evmefen.wa.util;

public class Path
{
	public static String getFolderPath(String path)
	{
		return getFolderPath(path,'/');
	}
	public static String getFolderPath(String path,char separator)
	{
		if(path!=null)
		{
			int i;
			if((i=path.lastIndexOf(separator))>=0)
				return path.substring(0,i);
			// A path with no separator has an empty folder.
			return "";
		}
		
		return path;
	}
	
	public static String getName(String path)
	{
		return getName(path,'/');
	}
	public static String getName(String path,char separator)
	{
		if(path!=null)
		{
			// With no separator, lastIndexOf gives -1, so the whole string is returned.
			return path.substring(path.lastIndexOf(separator)+1);
		}
		
		return path;
	}
	
	public static String getBaseName(String name)
	{
		if(name!=null)
		{
			int j;
			if((j=name.lastIndexOf('.'))>=0)
				return name.substring(0,j);
			return name;
		}
		return name;
	}

	public static String getNameExtension(String name)
	{
		if(name!=null)
		{
			int j;
			if((j=name.lastIndexOf('.'))>=0)
				return name.substring(j);
			// The extension includes the dot, so a name without a dot yields "".
			return "";
		}
		return name;
	}

	/**
	 * Compacts the array in place: k is the write index, and skip drops every slash that follows a
	 * kept slash, so "a//b///c" becomes "a/b/c".
	 */
	public static String removeMultipleSlashes(String s)
	{
		char[] ca=s.toCharArray();
		int k=0;
		boolean skip=false;
		for(char c:ca)
		{
			if(c!='/')
			{
				ca[k++]=c;
				skip=false;
			}
			else if(!skip)
			{
				ca[k++]=c;
				skip=true;
			}
		}
		return new String(ca,0,k);
	}
}
