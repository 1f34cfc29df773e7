/*
 * Parses a content-type header body such as "text/html; charset=\"utf-8\"" into type text, subtype
 * html and a parameters map {charset=utf-8}, using MimeParser. Both setBody and the body-taking
 * constructor re-parse.
 */
package beans;

import java.util.HashMap;

public class ContentTypeHeader
	extends MimeHeader
{
	private final static String MY_NAME = "content-type";

	public String type = null;
	public String subtype = null;
	public HashMap parameters = null;

	public ContentTypeHeader()
	{
		super(MY_NAME, null);
	}

	public ContentTypeHeader(String body)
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
		String attribute, value;
		// A new map is built on each parse, so parameters from an earlier body never remain. Keys
		// are lower-cased and attributes with no value are left out.
		parameters = new HashMap();
		MimeParser p = new MimeParser(body.toCharArray());
		try {
			type = p.token();
			p.match('/', true, true);
			subtype = p.token();
			while (p.match(';', true, false) && (attribute = p.token()) != null) {
				attribute = attribute.toLowerCase();
				p.match('=', true, true);
				value = p.value();
				if (value != null) {
					parameters.put(attribute, value);
				}
			}
		} catch (Exception x) {
		}
	}
}
