/*
 * Starts an embedded Tomcat on loopback with a free port and a writable WebdavServlet serving a
 * temporary folder. The Http helpers are tested against it: WebDAV detection, folder creation,
 * existence and last-modified checks, non-overwriting moves and folder deletes. A second test
 * reads a stream to its end or up to a length.
 */
package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Http against Tomcat's WebdavServlet on loopback */
public class HttpTest {
	static Tomcat tomcat;
	static String base;
	@TempDir
	static Path root, work;

	@BeforeAll
	static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(work.toString());
		Connector connector = new Connector();
		// Port 0 lets the system pick a free port. It is read back after start to build the base
		// URL.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		Context ctx = tomcat.addContext("", root.toString());
		Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
		// Folder creation, moves and deletes all write, so the servlet must not be read-only.
		dav.addInitParameter("readonly", "false");
		ctx.addServletMappingDecoded("/*", "webdav");
		tomcat.start();
		// Caching is turned off after start, so files written straight to disk are seen by the
		// servlet at once.
		ctx.getResources().setCachingAllowed(false);
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void webdavFoldersMovesAndDeletes() throws Exception {
		assertTrue(Http.isDAVEnabled(base + "/"));
		assertTrue(Http.createFolder(base + "/pages/2026/"));
		assertTrue(Files.isDirectory(root.resolve("pages/2026")));
		// Creating a folder that already exists still returns true.
		assertTrue(Http.createFolder(base + "/pages/2026/"));

		Path page = root.resolve("pages/2026/p1.html");
		Files.writeString(page, "<p>1</p>");
		// A fixed modification time lets the HTTP last-modified value be compared exactly in
		// milliseconds. A missing resource gives 0.
		Files.setLastModifiedTime(page, FileTime.fromMillis(1700000000000L));
		assertTrue(Http.exists(base + "/pages/2026/p1.html"));
		assertEquals(1700000000000L, Http.getLastModified(base + "/pages/2026/p1.html"));
		assertEquals(0, Http.getLastModified(base + "/pages/none.html"));

		assertTrue(Http.move(base + "/pages/2026/p1.html", base + "/pages/p1.html", false));
		assertFalse(Http.exists(base + "/pages/2026/p1.html"));
		assertArrayEquals("<p>1</p>".getBytes(), Http.readContent(new URL(base + "/pages/p1.html").openStream(), -1));
		Files.writeString(page, "<p>2</p>");
		// A second move onto an existing target with overwrite false returns false.
		assertFalse(Http.move(base + "/pages/2026/p1.html", base + "/pages/p1.html", false));

		assertTrue(Http.delete(base + "/pages/"));
		assertFalse(Http.exists(base + "/pages/p1.html"));
		// Deleting the same folder again returns false.
		assertFalse(Http.delete(base + "/pages/"));
	}

	@Test
	public void readContentByLengthOrToTheEnd() {
		byte[] big = new byte[70000];
		// A non-zero last byte shows that reading with -1 returns all 70000 bytes, not a prefix.
		big[69999] = 7;
		assertArrayEquals(big, Http.readContent(new ByteArrayInputStream(big), -1));
		// A length of 2 stops after two bytes although three are available.
		assertArrayEquals(new byte[] { 1, 2 }, Http.readContent(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2));
		// Empty input and a null stream both give null, not an empty array.
		assertNull(Http.readContent(new ByteArrayInputStream(new byte[0]), -1));
		assertNull(Http.readContent(null, 5));
	}
}
