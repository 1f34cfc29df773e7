package com.evmefen.wa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ftp against Apache FtpServer on loopback */
public class FtpTest {
	static FtpServer server;
	static int port;
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("editor");
		user.setPassword("pw");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
		port = sf.getListener("default").getPort();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static Ftp login(boolean passive) throws IOException {
		Ftp ftp = new Ftp("127.0.0.1", port, passive);
		ftp.login("editor", "pw");
		return ftp;
	}

	@Test
	public void loginRefusesAWrongPassword() throws Exception {
		Ftp ftp = new Ftp("127.0.0.1", port);
		assertThrows(IOException.class, () -> ftp.login("editor", "nope"));
		ftp.disconnect();
		Ftp ok = login(false);
		assertTrue(ok.poll());
		ok.disconnect();
	}

	@Test
	public void activeModeUploadListDownloadMoveRemove() throws Exception {
		Ftp ftp = login(false);
		byte[] data = "page 1\r\nbytes \u0000\u00ff".getBytes("ISO-8859-1");
		assertTrue(ftp.mkd("/active"));
		ftp.upload(new ByteArrayInputStream(data), "/active/page.txt");
		assertArrayEquals(new String[] { "page.txt" }, ftp.list("NLST", null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ftp.download("/active/page.txt", out);
		assertArrayEquals(data, out.toByteArray());

		assertTrue(ftp.move("/active/page.txt", "/active/moved.txt"));
		assertTrue(Files.exists(home.resolve("active/moved.txt")));
		assertFalse(ftp.remove("/active/page.txt"));
		assertTrue(ftp.remove("/active/moved.txt"));
		assertFalse(Files.exists(home.resolve("active/moved.txt")));
		// a transfer the server refuses fails at once with its reply
		IOException err = assertTimeoutPreemptively(Duration.ofSeconds(10),
			() -> assertThrows(IOException.class, () -> ftp.download("/active/missing.txt", new ByteArrayOutputStream())));
		assertTrue(err.getMessage().startsWith("ftp err: 550"), err.getMessage());
		ftp.disconnect();
	}

	@Test
	public void passiveModeStreamsAndTreeRemoval() throws Exception {
		Ftp ftp = login(true);
		OutputStream os = ftp.beginUpload("/tree/a/b/story.xml");
		os.write("<story/>".getBytes());
		ftp.endUpload();
		ftp.upload(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "/tree/pic.jpg");
		ftp.makeDirs("/tree/empty");
		String[] names = ftp.list("NLST", "/tree");
		Arrays.sort(names);
		assertEquals(3, names.length);
		assertTrue(names[0].endsWith("a") && names[2].endsWith("pic.jpg"));

		InputStream is = ftp.beginDownload("/tree/a/b/story.xml");
		assertEquals("<story/>", new String(is.readAllBytes()));
		ftp.endDownload();

		// the folder of files, then the tree around it (this server lists a folder's names without the folder)
		assertTrue(ftp.recursiveRemove("/tree/a/b", true, false));
		assertTrue(ftp.recursiveRemove("/tree", true, false));
		assertFalse(Files.exists(home.resolve("tree")));
		ftp.disconnect();
	}
}
