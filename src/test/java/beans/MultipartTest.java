/*
 * Tests Multipart.parse by giving it a byte stream, the stream's length (or -1) and the boundary
 * "XyZ", along with a handler. Judging by the assertions, parse calls the handler once per part,
 * in input order, with a map of parsed header objects and a stream that reads only that part's
 * body. The tests check headers and bodies, the IOException when input ends without a delimiter,
 * and a closing delimiter placed near byte offset 16 * 4096.
 */
package beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MultipartTest {

	@Test
	public void parseHandsEachPartWithItsHeadersAndBody() throws Throwable {
		// The preamble before the first delimiter is not passed on, and neither is the CRLF before
		// each delimiter, so the first body is "Hello", not "Hello\r\n".
		String body = "preamble\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"title\"\r\n"
			+ "\r\n"
			+ "Hello\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n"
			+ "\r\n"
			+ "line one\r\nline two\r\n"
			+ "--XyZ--\r\n";
		// With ISO-8859-1 each char becomes one byte, so bytes.length is the exact length that
		// parse is given.
		byte[] bytes = body.getBytes("ISO-8859-1");
		final List<String> parts = new ArrayList<String>();
		new Multipart().parse(new ByteArrayInputStream(bytes), bytes.length, "XyZ", new MultipartHandler() {
			public void handle(HashMap headers, InputStream is) throws Throwable {
				// The body writes the header names capitalised, but the map is read with
				// lower-case keys.
				ContentDispositionHeader cd = (ContentDispositionHeader) headers.get("content-disposition");
				ContentTypeHeader ct = (ContentTypeHeader) headers.get("content-type");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int c;
				// Reading until -1 checks that the part stream ends where the part does, not at
				// the end of the whole input.
				while ((c = is.read()) >= 0)
					bos.write(c);
				// The first part has no Content-Type, so ct is null and "null" appears in its
				// entry; it also has no filename.
				parts.add(cd.dispositionType + "|" + cd.name + "|" + cd.fileName + "|"
					+ (ct == null ? null : ct.type + "/" + ct.subtype + ";" + ct.parameters.get("charset")) + "|" + bos.toString("ISO-8859-1"));
			}
		});
		assertEquals(List.of("form-data|title|null|null|Hello",
			"form-data|file|a.txt|text/plain;UTF-8|line one\r\nline two"), parts);
	}

	@Test
	public void parseFailsAtEndOfInputWithoutABoundary() {
		// The preemptive 5-second timeout makes a parser that loops at end of input fail the test
		// instead of hanging it; both an empty body and a body with no delimiter must throw.
		for (String body : new String[] { "", "preamble\r\nno boundary here\r\n" }) {
			byte[] bytes = body.getBytes();
			// with its length, or with an unknown length
			for (int len : new int[] { bytes.length, -1 })
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class,
					() -> new Multipart().parse(new ByteArrayInputStream(bytes), len, "XyZ", (headers, is) -> { }), body));
		}
	}

	@Test
	public void aBoundaryAcrossTheEndOfTheBufferEndsThePart() throws Throwable {
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n";
		// With the 51-byte head, at runs over the 16 offsets from 65528 to 65543, and the CRLF
		// before the closing delimiter starts at byte at.
		for (int at = 16 * 4096 - 8; at < 16 * 4096 + 8; at++) {
			char[] data = new char[at - head.length()];
			Arrays.fill(data, 'x');
			byte[] bytes = (head + new String(data) + "\r\n--XyZ--\r\n").getBytes("ISO-8859-1");
			List<Integer> sizes = new ArrayList<Integer>();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new Multipart().parse(new ByteArrayInputStream(bytes), bytes.length, "XyZ",
				(headers, is) -> { int n = 0; while (is.read() >= 0) n++; sizes.add(n); }));
			// Exactly one part, of exactly data.length bytes: no delimiter bytes leak into the
			// body and the part is not split.
			assertEquals(List.of(data.length), sizes, "boundary at " + at);
		}
	}
}
