/*
 * Holds a header's name and body in public, mutable fields.
 */
package beans;

public class MimeHeader
{
	public String name;
	public String body;

	public MimeHeader(String name, String body)
	{
		this.name = name;
		this.body = body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
