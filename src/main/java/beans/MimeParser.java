/*
 * Scans a header body character by character, with start as the read cursor and end as the buffer
 * length. getc returns 0 once the input is used up, so 0 also marks end of input. token reads a
 * run of printable ASCII that stops at space, controls and special characters, value accepts
 * either a quoted string or a token, and match checks the next character.
 */
package beans;

public class MimeParser
{
	char[] buf;
	int start, end;

	public MimeParser(char[] buf)
	{
		this.buf = buf;
		start = 0;
		end = buf.length;
	}

	public MimeParser(String s)
	{
		this.buf = s.toCharArray();
		start = 0;
		end = buf.length;
	}

	public String token()
		throws MimeException
	{
		char c;
		StringBuffer sb = new StringBuffer();
		lwsp();
		while ((c = getc()) > 32 && c != '(' && c != ')' && c != '<' && c != '>' && c != '@' && c != ','
			&& c != ';' && c != ':' && c != '\\' && c != '"' && c != '/' && c != '[' && c != ']' && c != '?'
			&& c != '=' && c < 127) {
			sb.append(c);
		}
		// At end of input getc returned 0 without advancing, so ungetting would step back over the
		// last real character.
		if (c != 0) {
			ungetc();
		}
		return (sb.length() > 0 ? sb.toString() : null);
	}

	public String value()
		throws MimeException
	{
		char c;
		lwsp();
		if ((c = getc()) == '"') {
			return qstring(c);
		} else {
			ungetc();
			return token();
		}
	}

	/**
	 * Called after the opening quote has been consumed. Backslash escapes are not handled, so the
	 * value ends at the next q.
	 */
	public String qstring(char q)
		throws MimeException
	{
		char c;
		StringBuffer sb = new StringBuffer();

		while ((c = getc()) != 0 && c != q) {
			sb.append(c);
		}
		if (c != q)
			throw new MimeException("'" + q + "' expected at end of '" + new String(buf) + "'");
		return sb.toString();
	}

	public void lwsp()
	{
		char c;
		while ((((c = getc()) == 32) || (c == 0x9)) && c != 0) {
			;
		}
		if (c != 0)
			ungetc();
	}

	public char getc()
	{
		if (end > start) {
			return buf[start++];
		} else {
			return 0;
		}
	}

	public void ungetc()
	{
		if (start > 0) {
			start--;
		}
	}

	/**
	 * Returns false only when input is exhausted and forceIfAtEnd is false, and any other
	 * character throws. The header classes pass false for ';' so a body may end after its last
	 * parameter.
	 */
	public boolean match(char tc, boolean skipws, boolean forceIfAtEnd)
		throws MimeException
	{
		if (skipws) {
			lwsp();
		}
		char c;
		if ((c = getc()) != tc) {
			if (c != 0)
				throw new MimeException("'" + tc + "' expected at index " + (start - 1) + " in '"
					+ new String(buf) + "'" + "\nfound: 0x" + Integer.toHexString(c));
			if (forceIfAtEnd) {
				throw new MimeException("'" + tc + "' expected at end of '" + new String(buf) + "'");
			}
			return false;
		} else {
			return true;
		}
	}
}
