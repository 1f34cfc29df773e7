/*
 * Checked exception that MimeParser throws when header text lacks an expected character.
 */
package beans;

public class MimeException
	extends Exception
{
	public MimeException(String reason)
	{
		super(reason);
	}
}
