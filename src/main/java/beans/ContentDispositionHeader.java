/*
 * Parses a content-disposition header body into its disposition type and its name and filename
 * parameters, reading tokens and quoted values with MimeParser. The body-taking constructor and
 * setBody both run deserialise on the new body, which fills the public fields.
 */
package beans;

public class ContentDispositionHeader
	extends MimeHeader
{
	private final static String MY_NAME = "content-disposition";

	public String dispositionType = null;
	public String name = null;
	public String fileName = null;

	public ContentDispositionHeader()
	{
		super(MY_NAME, null);
	}

	public ContentDispositionHeader(String body)
	{
		super(MY_NAME, body);
		deserialise();
	}

	public void setBody(String body)
	{
		super.setBody(body);
		deserialise();
	}

	public void deserialise()
	{
		MimeParser p = new MimeParser(body.toCharArray());
		try {
			String attribute, value;
			dispositionType = p.token();
			// The loop ends when input runs out after a parameter, because match returns false
			// there, or when no attribute token follows ';'. Any MimeException, such as a missing
			// '=' or an unclosed quote, is swallowed below, and fields set before it are kept.
			while (p.match(';', true, false) && (attribute = p.token()) != null) {
				attribute = attribute.toLowerCase();
				p.match('=', true, true);
				value = p.value();
				if (value != null && attribute.equals("name")) {
					name = value;
				} else if (value != null && attribute.equals("filename")) {
					fileName = value;
				}
			}
		} catch (Exception x) {
		}
	}
}
