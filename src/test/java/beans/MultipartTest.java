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
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MultipartTest {

	@Test
	public void parseHandsEachPartWithItsHeadersAndBody() throws Throwable {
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
		byte[] bytes = body.getBytes("ISO-8859-1");
		final List<String> parts = new ArrayList<String>();
		new Multipart().parse(new ByteArrayInputStream(bytes), bytes.length, "XyZ", new MultipartHandler() {
			public void handle(HashMap headers, InputStream is) throws Throwable {
				ContentDispositionHeader cd = (ContentDispositionHeader) headers.get("content-disposition");
				ContentTypeHeader ct = (ContentTypeHeader) headers.get("content-type");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int c;
				while ((c = is.read()) >= 0)
					bos.write(c);
				parts.add(cd.dispositionType + "|" + cd.name + "|" + cd.fileName + "|"
					+ (ct == null ? null : ct.type + "/" + ct.subtype + ";" + ct.parameters.get("charset")) + "|" + bos.toString("ISO-8859-1"));
			}
		});
		assertEquals(List.of("form-data|title|null|null|Hello",
			"form-data|file|a.txt|text/plain;UTF-8|line one\r\nline two"), parts);
	}

	@Test
	public void parseFailsAtEndOfInputWithoutABoundary() {
		for (String body : new String[] { "", "preamble\r\nno boundary here\r\n" }) {
			byte[] bytes = body.getBytes();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class,
				() -> new Multipart().parse(new ByteArrayInputStream(bytes), bytes.length, "XyZ", (headers, is) -> { }), body));
		}
	}
}
