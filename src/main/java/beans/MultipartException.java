/*
 * Checked exception that Multipart throws for a missing handler or boundary, or for header syntax
 * it rejects.
 */
package beans;

public class MultipartException
	extends Exception
{
	public MultipartException(String reason)
	{
		super(reason);
	}
}
