/*
 * Checked exception carrying a message; its constructor is package-private, so only this package
 * creates it.
 */
package com.evmefen.eom.query;

public class ParseException extends Exception
{
	ParseException(String msg)
	{
		super(msg);
	}
}
