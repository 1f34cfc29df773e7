/*
 * Reads a MIME multipart body from an InputStream and presents each body part in turn as this same
 * InputStream. parse skips the preamble up to the first boundary, then loops: getMimePartHeaders
 * reads the part's fields into a map, and the handler reads the part's bytes through read until
 * the CRLF--boundary delimiter sets endOfBodypart. close skips whatever data is left before the
 * next headers are read. All methods share one buffer with start and end cursors, and bytes before
 * start are kept on refill so that ungetb can step back.
 */
package beans;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Multipart
	extends InputStream
{
	Logger log = Logger.getLogger(Multipart.class);

	/**
	 * Maps lower-case field names to classes that field creates by reflection. Names not listed
	 * here get a plain MimeHeader.
	 */
	private static HashMap headerClasses = new HashMap();

	private static final int maxUnget = 1;

	byte[] singleByteBuf =
		{ 0 };
	byte[] crlf =
		{ '\r', '\n' };
	byte[] boundaryValue;
	/**
	 * The delimiter searched for inside part data: CR, LF, two dashes, then the boundary. parse
	 * matches it from offset 2 to find the first boundary at the start of a line.
	 */
	byte[] crlfDashBoundaryValue;
	byte[] buf;

	InputStream is;
	/**
	 * Number of bytes still to read from is. 0 means the input is consumed, and a negative value
	 * means no limit, so reading goes on until the stream ends.
	 */
	int streamLength;

	int start;
	int end;
	/**
	 * Number of delimiter bytes matched so far in read. fillbuf keeps that many bytes, plus
	 * maxUnget, before start so that a partial match can be pushed back.
	 */
	int bpos;

	/**
	 * endOfBodypart starts true, so read returns -1 until getMimePartHeaders opens a part.
	 */
	boolean endOfMultipart, endOfBodypart;

	long time;
	long timeToRead = 0;

	static {
		// by convention all header field names are lower case
		headerClasses.put("content-disposition", "beans.ContentDispositionHeader");
		headerClasses.put("content-type", "beans.ContentTypeHeader");
	}

	public void parse(InputStream is, int len, String boundaryValue, MultipartHandler handler)
		throws Throwable, IOException, MultipartException
	{
		if (handler == null)
			throw new MultipartException("no handler");
		if (boundaryValue == null)
			throw new MultipartException("no boundary value");
		this.is = is;
		streamLength = len;
		this.boundaryValue = boundaryValue.getBytes();
		crlfDashBoundaryValue = new byte[this.boundaryValue.length + 4];
		crlfDashBoundaryValue[0] = '\r';
		crlfDashBoundaryValue[1] = '\n';
		crlfDashBoundaryValue[2] = '-';
		crlfDashBoundaryValue[3] = '-';
		System.arraycopy(this.boundaryValue, 0, crlfDashBoundaryValue, 4, this.boundaryValue.length);
		buf = new byte[16 * 4096];
		start = 0;
		end = 0;
		bpos = 0;
		endOfMultipart = false;
		endOfBodypart = true;
		// If the current line does not begin with --boundary, skip to the byte after the next
		// CRLF. peek consumes the boundary only when it matches.
		while (!peek(crlfDashBoundaryValue, 2, crlfDashBoundaryValue.length - 2)) {
			if (endOfMultipart)
				throw new IOException("end of input");
			skipAfter(crlf);
		}
		// After the boundary, trailing blanks and then CRLF are required.
		lwsp();
		match(crlf);
		HashMap headers;
		while ((headers = getMimePartHeaders()) != null) {
			if (headers.size() > 0) {
				handler.handle(headers, this);
			} else if (!endOfBodypart && !endOfMultipart) {
				log.debug("body part without headers:");
				byte[] buf = new byte[4000];
				while ((len = read(buf, 0, buf.length)) > 0) {
					log.debug(new String(buf, 0, len));
				}
			}
		}
	}

	public HashMap getMimePartHeaders()
		throws IOException, MultipartException
	{
		// Any data the handler left unread in the previous part is skipped up to its delimiter.
		if (!endOfBodypart) {
			close();
		}
		if (endOfMultipart) {
			return null;
		}
		HashMap hm = new HashMap();
		// Fields are read until an empty line. peek consumes that CRLF, so the part body starts
		// right after it.
		while (!peek(crlf, 0, 2)) {
			field(hm);
		}
		endOfBodypart = false;
		return hm;
	}

	// There are two types of separator: ':' and LWSP
	// By using the ':' separator, the language allows the whitespace
	// (tab or space) to be part of the field name, BUT, we don't allow this
	// so that we can compare them with convenience. the LWSP
	// separator must be used instead.

	void field(HashMap hm)
		throws IOException, MultipartException
	{
		StringBuffer fieldName = new StringBuffer(), fieldBody = new StringBuffer();
		lwsp();
		char c;
		// The field name ends at ':', space or tab. Each byte becomes one char through & 0xff.
		while ((c = (char) (getb() & 0xff)) != ':' && c != ' ' && c != 0x9) {
			fieldName.append(c);
		}
		String fn = fieldName.toString().toLowerCase();
		if (c != ':') {
			lwsp();
			match(':');
		}
		lwsp();
		// A field with an empty body is stored as a plain MimeHeader with body "". peek has
		// already consumed its CRLF.
		if (peek(crlf, 0, 2)) {
			hm.put(fn, new MimeHeader(fn, ""));
			return;
		}
		// continuation lines (starting with LWSP) are folded into one body
		while (true) {
			while (true) {
				c = (char) (getb() & 0xff);
				if (c == '\r' || endOfMultipart) {
					break;
				} else {
					fieldBody.append(c);
				}
			}
			if (endOfMultipart) {
				throw new MultipartException("syntax error");
			}
			match('\n');
			// A line that starts with space or tab continues the field. For example "a;\r\n\tb"
			// folds to "a; b".
			if ((c = (char) getb()) == ' ' || c == 0x9) {
				lwsp();
				fieldBody.append(' ');
			} else {
				// The first byte of the next line is pushed back, so the next field, or the
				// blank-line check, sees it.
				ungetb();
				// construct the registered header class, if any
				String fb = fieldBody.toString();
				String headerClass;
				if ((headerClass = (String) headerClasses.get(fn)) != null) {
					try {
						// If construction fails, control falls through to a plain MimeHeader with
						// the same body.
						MimeHeader h = (MimeHeader) Class.forName(headerClass).newInstance();
						h.setBody(fb);
						hm.put(fn, h);
						return;
					} catch (Exception x) {
					}
				}
				hm.put(fn, new MimeHeader(fn, fb));
				return;
			}
		}
	}

	public void lwsp()
		throws IOException, MultipartException
	{
		char c;
		while (((c = (char) getb()) == ' ') || (c == 0x9)) {
			;
		}
		// This relies on fillbuf keeping at least one already-read byte before start.
		ungetb();
	}

	public void skipAfter(byte[] bytes)
		throws IOException
	{
		int len = bytes.length;
		int j = 0;
		while (j < len && !endOfMultipart) {
			// Consumes bytes until the whole sequence has been read. It returns quietly when input
			// ends first.
			if (getb() != bytes[j++]) {
				j = 0;
			}
		}
	}

	public void match(char tc)
		throws IOException, MultipartException
	{
		char c;
		if ((c = (char) getb()) != tc)
			throw new MultipartException("'" + tc + "' expected at index " + (start - 1)
				+ " after '" + (new String(buf, 0, start - 1)) + "'" + "\nfound: 0x"
				+ Integer.toHexString(c) + "\nbuf:\n" + new String(buf));
	}

	public void match(byte[] bytes)
		throws IOException, MultipartException
	{

		int len = bytes.length;
		for (int j = 0; j < len; j++) {
			if (getb() != bytes[j])
				throw new MultipartException("syntax error");
		}
	}

	public byte getb()
		throws IOException
	{
		// Refills when the buffer is empty and throws once no bytes remain.
		if (end <= start) {
			fillbuf();
		}
		if (end > start) {
			return buf[start++];
		}
		throw new IOException("end of input");
	}

	public void ungetb()
		throws IOException
	{
		if (start > 0) {
			start--;
		} else {
			throw new IOException("unable to do ungetb");
		}
	}

	public boolean peekb(byte c)
		throws IOException
	{
		if (end <= start) {
			fillbuf();
		}
		if (end > start) {
			if (buf[start] == c) {
				start++;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Refills until len bytes are buffered or input ends, then compares them with
	 * bytes[off..off+len). The bytes are consumed only on a full match, and otherwise start is
	 * unchanged.
	 */
	public boolean peek(byte[] bytes, int off, int len)
		throws IOException
	{
		if (end <= start || (end - start) < len) {
			do {
				fillbuf();
			} while ((end - start) < len && !endOfMultipart);
		}
		if ((end - start) < len) {
			return false;
		}
		int i;
		for (i = 0; i < len; i++) {
			if (buf[start + i] != bytes[off + i]) {
				return false;
			}
		}
		start += i;
		return true;
	}

	private void fillbuf()
		throws IOException
	{
		if (endOfMultipart) {
			return;
		}
		if (streamLength == 0) {
			endOfMultipart = true;
			endOfBodypart = true;
			return;
		}
		// Compaction moves the unread tail, plus keep bytes already read, to the front of the
		// buffer. For example start 100, end 120 and bpos 2 give keep 3: bytes 97..119 move to
		// 0..22, with start 3 and end 23.
		int len, keep = maxUnget + bpos;
		if (keep > start) {
			keep = start;
		}
		start -= keep;
		len = end - start;
		if (len > 0) {
			System.arraycopy(buf, start, buf, 0, len);
		}
		end = len;
		start = keep;
		try {
			len = buf.length - end;
			// Never asks for more than streamLength, so bytes beyond the declared length are not
			// read.
			if (streamLength > 0 && len > streamLength) {
				len = streamLength;
			}
			time = System.currentTimeMillis();
			int requested = len;
			int off = end;
			int k;
			while ((k = is.read(buf, off, len)) >= 0) {
				off += k;
				len -= k;
				if (len <= 0) {
					break;
				}
			}
			len = requested - len;
			// -1 marks end of input only when the stream ended and nothing was read in this call.
			if (k < 0 && len == 0) {
				len = -1;
			}
			timeToRead += (System.currentTimeMillis() - time);
			if (streamLength > 0 && len > 0) {
				streamLength -= len;
			}
		} catch (Exception e) {
			log.error("i/o err: " + e.toString());
			endOfMultipart = true;
			endOfBodypart = true;
			start = 0;
			end = 0;
			return;
		}
		if (len >= 0) {
			end += len;
		} else {
			endOfMultipart = true;
			endOfBodypart = true;
		}
	}

	// with InputStream
	public int available()
		throws IOException
	{
		// Throws outside a part. Inside a part it always reports 0.
		if (endOfBodypart) {
			throw new IOException("not in body part");
		}
		return 0;
	}

	public void close()
		throws IOException
	{
		if (endOfBodypart) {
			return;
		}
		// Drains the current part by reading until the delimiter. The underlying stream stays
		// open.
		while (skip(100000) > 0) {
			;
		}
	}

	public int read()
		throws IOException
	{
		if (read(singleByteBuf, 0, 1) == 1) {
			// Masking makes byte 0xFF return 255 instead of -1.
			return singleByteBuf[0] & 0xff;
		}
		return -1;
	}

	public int read(byte[] b)
		throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] dbuf, int off, int len)
		throws IOException
	{
		if (endOfBodypart) {
			return -1;
		}
		byte b;
		int k, bend = crlfDashBoundaryValue.length;
		int requested = len;
		// will seek on boundary: buf[] array may be empty at this point
		bpos = 0;
		// Ordinary bytes are copied to dbuf. A '\r' starts a candidate delimiter, and bpos counts
		// how many of its bytes have matched.
		while (len > 0 && bpos < bend) {
			// assert len > 0
			if (end <= start) {
				fillbuf();
				if (end <= start) // end of input
				{
					throw new IOException("unexpected end of input");
				}
			}
			b = buf[start++];
			if (b == '\r' || bpos != 0) {
				if (bpos == 0) {
					// The byte after '\r' is fetched into b and bpos becomes 1, so the check below
					// compares it with '\n'.
					b = getb();
					bpos++;
				}
				if (b != crlfDashBoundaryValue[bpos]) {
					// make room for bpos + 1 bytes in dbuf: bpos, plus either
					// the next byte (if it is NOT '\r' so cannot be part of
					// the crlfdash sequence), or a '\r' to be flushed in the
					// next iteration
					if (bpos < 3 && len >= (3)) {
						dbuf[off++] = crlfDashBoundaryValue[0];
						if (bpos > 1)
							dbuf[off++] = crlfDashBoundaryValue[1];
						if (b != '\r') {
							dbuf[off++] = b;
							len -= (bpos + 1);
						} else {
							len -= bpos;
							start--; // (re)unget '\r'
						}
						bpos = 0;
						continue;
					}
					// little room in dbuf: flush up to 'bpos' bytes to dbuf,
					// copying the start of crlfDashBoundaryValue
					k = 0;
					// With little space left, only as many matched delimiter bytes as fit are
					// written.
					while ((k < bpos && len > 0)) {
						dbuf[off++] = crlfDashBoundaryValue[k++];
						len--;
					}
					// unget the bytes not flushed plus the current one
					start -= ((bpos - k) + 1);
					bpos = 0;
					continue;
				} else {
					bpos++;
				}
			} else {
				dbuf[off++] = b;
				len--;
			}
		}
		// The full delimiter was read, so the part ends. "--" right after it marks the closing
		// delimiter, and the rest of that line is skipped.
		if (bpos == bend) {
			endOfBodypart = true;
			if (peek(crlfDashBoundaryValue, 2, 2)) {
				endOfMultipart = true;
			}
			skipAfter(crlf);
			if (endOfMultipart && log.isDebugEnabled()) {
				log.debug("Multipart read time: " + Long.toString(timeToRead));
			}
		}
		// Number of bytes written. It can be 0 when the delimiter comes at once.
		return (requested - len);
	}

	public long skip(long n)
		throws IOException
	{
		// Reads into a scratch buffer until n bytes are consumed or the part ends, and returns the
		// count actually skipped.
		if (n > 0 && !endOfBodypart) {
			long requested = n;
			int buflen = 100000;
			if (buflen > n) {
				buflen = (int) n;
			}
			byte[] buf = new byte[buflen];
			int k;
			while (n > 0 && (k = read(buf, 0, buflen)) >= 0) {
				n -= k;
			}
			return (requested - n);
		} else {
			return 0;
		}
	}
}
