/*
 * Performs HTTP and WebDAV operations on remote resources and reads response bodies. OPTIONS and
 * HEAD queries go through HttpURLConnection. MKCOL, MOVE and DELETE are written by hand as
 * HTTP/1.1 requests over a fresh socket from createSocket, one socket per request, and are judged
 * by the status code read from the first bytes of the reply. Each public method catches its own
 * exceptions, logs them and returns false, 0 or null instead of throwing.
 */
package com.evmefen.wa.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * network methods.
 *
 */
public class Http {

	static final Logger log = Logger.getLogger(Http.class);

	/**
	 * Reads a body of known length len, or of unknown length when len is -1; any other value is
	 * logged and yields null.
	 */
	public static byte[] readContent(InputStream is, int len) {
		if(is == null) { log.error("null input stream"); return null; }
		if(len > 0) {
			int pos = 0, n;
			try {
				byte[] buf = new byte[len];
				// Loops because a single read may return fewer bytes than asked. If the stream
				// ends first, the rest of buf stays zero and buf is still returned at full length.
				while(pos < len) {
					if((n = is.read(buf, pos, len - pos)) == -1)
						break;
					pos += n;
				}
				return buf;
			} catch(IOException ex) {
				log.error(ex);
				log.debug("content length: " + len + ", bytes read: " + pos);
				return null;
			}
		} else if(len == -1) {
			int tot = 0;
			try {
				LinkedList ll = new LinkedList();
				// For an unknown length the body is gathered in 32000-byte chunks kept in ll and
				// joined at the end, so 70000 bytes become chunks of 32000, 32000 and 6000 that
				// are copied into one 70000-byte array.
				len = 32000;
				byte[] buf = new byte[len];
				int pos = 0, n = 0;
				while(true) {
					// A full chunk skips the read and falls through to be stored. At end of stream
					// n is -1, and the partly filled chunk is trimmed to pos bytes before it is
					// stored.
					if(pos < len) {
						if((n = is.read(buf, pos, len - pos)) != -1) {
							pos += n;
							continue;
						}
					}
					if(pos > 0) {
						tot += pos;
						if(pos == len) {
							ll.add(buf);
							buf = new byte[len];
						} else {
							byte[] b = new byte[pos];
							System.arraycopy(buf, 0, b, 0, pos);
							ll.add(b);
						}
						pos = 0;
					}
					if(n == -1) break;
				}
				// An empty stream leaves tot at 0 and gives null rather than an empty array.
				if(tot > 0) {
					buf = new byte[tot];
					pos = 0;
					byte[] b;
					for(ListIterator li = ll.listIterator(0); ; ) {
						b = (byte[])li.next();
						System.arraycopy(b, 0, buf, pos, b.length);
						pos += b.length;
						if(!li.hasNext()) break;
					}
				} else buf = null;
				return buf;
			} catch(IOException ex) {
				log.error(ex);
				log.debug("content length: " + len + ", bytes read: " + tot);
				return null;
			}
		}
		log.error("invalid content length: " + len);
		return null;
	}

	public static boolean isDAVEnabled(String url) {
		boolean v = false;
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection)u.openConnection();
			c.setAllowUserInteraction(false);
			c.setRequestMethod("OPTIONS");
			c.setRequestProperty("Host", getHostHeader(u));
			c.connect();
			int rc = c.getResponseCode();
			// Any status below 300 that carries a DAV header counts as WebDAV-enabled; the
			// header's value is not inspected.
			if(rc < 300) {
				String dav = c.getHeaderField("DAV");
				if(dav != null) v = true;
			}
		} catch(Exception e) {
			log.error(url + " : isDAVEnabled: " + e);
		}
		if(c != null) c.disconnect();
		return v;
	}

	public static boolean exists(String url) {
		boolean v = false;
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection)u.openConnection();
			c.setAllowUserInteraction(false);
			c.setRequestMethod("HEAD");
			c.setRequestProperty("Host", getHostHeader(u));
			c.connect();
			// Only status 200 counts; any other code, such as 204, reports false.
			if(c.getResponseCode() == 200) v = true;
		} catch(Exception e) {
			log.error(url + " : exists: " + e);
		}
		if(c != null) c.disconnect();
		return v;
	}

	public static long getLastModified(String url) {
		long v = 0;
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection)u.openConnection();
			c.setAllowUserInteraction(false);
			c.setRequestMethod("HEAD");
			c.setRequestProperty("Host", getHostHeader(u));
			c.connect();
			int rc = c.getResponseCode();
			// getLastModified gives milliseconds since the epoch from the Last-Modified header, or
			// 0 when the header is absent; 0 is also returned on any other status or on error.
			if(rc == 200) v = c.getLastModified();
		} catch(Exception e) {
			log.error(url + " : getLastModified: " + e);
		}
		if(c != null) c.disconnect();
		return v;
	}

	public static boolean createFolder(String url) {
		Socket sock = null;
		SocketFactory factory = null;
		try {
			URL base = new URL(url);
			String path = base.getFile();
			if(path == null) return false;
			String host = base.getHost();
			int port = base.getPort();
			if(port == -1) port = base.getDefaultPort();
			// The port is left out of the Host header only when it is 80, so an https URL on its
			// default port sends host:443.
			String hostHeader = host + (port != 80 ? ':' + Integer.toString(port) : "");
			if(url.startsWith("https")) {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null arguments make the TLS context use the platform's default key managers,
				// trust managers and random source.
				context.init(null, null, null);
				factory = context.getSocketFactory();
			} else factory = SocketFactory.getDefault();
			// The search starts at pos + 1, which skips the leading slash. For path "/x/y/" this
			// sends MKCOL /x/ and then MKCOL /x/y/, each on its own connection; a final segment
			// without a trailing slash gets no request.
			int pos = 0;
			// issue MKCOL for every ancestor collection of the path
			while((pos = path.indexOf('/', pos + 1)) > 0) {
				String s = path.substring(0, pos + 1);
				sock = createSocket(factory, host, port);
				OutputStream os = sock.getOutputStream();
				String request = "MKCOL " + s + " HTTP/1.1\r\n" +
					"Host: " + hostHeader + "\r\n" +
					"\r\n";
				os.write(request.getBytes("ISO-8859-1"));
				os.flush();
				InputStream is = sock.getInputStream();
				// Fifty bytes are enough for the status line; the loop stops when the buffer is
				// full or the server closes the connection.
				int len = 50;
				byte[] buf = new byte[len];
				int j, n;
				for(j = 0, n = 0; j < len; j += n) {
					if((n = is.read(buf, j, len - j)) == -1) break;
				}
				String ans = new String(buf, "ISO-8859-1");
				sock.close(); sock = null;
				j = ans.indexOf(' ');
				int code = 0;
				// The code is the three characters after the first space, so "HTTP/1.1 201
				// Created" gives 201; a reply that does not start with HTTP leaves code at 0.
				if(j > 0 && ans.regionMatches(0, "HTTP", 0, 4))
					code = Integer.parseInt(ans.substring(j + 1, j + 1 + 3));
				// 405 is accepted because WebDAV servers return it for MKCOL on a collection that
				// already exists, so existing ancestors do not stop the walk.
				if(code != 201 && code != 405)
					return false;
			}
		} catch(Exception e) {
			log.error(url + " : createFolder: " + e);
			if(sock != null) {
				try { sock.close(); } catch(Exception e2) {}
			}
			return false;
		}
		return true;
	}

	public static boolean move(String url, String destUrl, boolean overwrite) {
		Socket sock = null;
		SocketFactory factory = null;
		try {
			URL base = new URL(url);
			String path = base.getFile();
			if(path == null) return false;
			String host = base.getHost();
			int port = base.getPort();
			if(port == -1) port = base.getDefaultPort();
			if(url.startsWith("https")) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, null);
				factory = context.getSocketFactory();
			} else factory = SocketFactory.getDefault();
			sock = createSocket(factory, host, port);
			String hostHeader = host + (port != 80 ? ':' + Integer.toString(port) : "");
			OutputStream os = sock.getOutputStream();
			// Destination carries destUrl exactly as given, and Overwrite sends T or F as WebDAV
			// defines it.
			String request = "MOVE " + path + " HTTP/1.1\r\n" +
				"Host: " + hostHeader + "\r\n" +
				"Destination: " + destUrl + "\r\n" +
				"Overwrite: " + (overwrite ? "T" : "F") + "\r\n" +
				"\r\n";
			os.write(request.getBytes("ISO-8859-1"));
			os.flush();
			InputStream is = sock.getInputStream();
			int len = 50;
			byte[] buf = new byte[len];
			int j, n;
			for(j = 0, n = 0; j < len; j += n) {
				if((n = is.read(buf, j, len - j)) == -1) break;
			}
			String ans = new String(buf, "ISO-8859-1");
			sock.close(); sock = null;
			j = ans.indexOf(' ');
			int code = 0;
			if(j > 0 && ans.regionMatches(0, "HTTP", 0, 4))
				code = Integer.parseInt(ans.substring(j + 1, j + 1 + 3));
			// Any status from 300 up, including redirects, counts as failure.
			if(code >= 300)
				return false;
		} catch(Exception e) {
			if(sock != null) {
				log.error(url + " : move: " + e);
				try { sock.close(); } catch(Exception e2) {}
			}
			return false;
		}
		return true;
	}

	public static boolean delete(String url) {
		Socket sock = null;
		SocketFactory factory = null;
		try {
			URL base = new URL(url);
			String path = base.getFile();
			if(path == null) return false;
			String host = base.getHost();
			int port = base.getPort();
			if(port == -1) port = base.getDefaultPort();
			String hostHeader = host + (port != 80 ? ':' + Integer.toString(port) : "");
			if(url.startsWith("https")) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, null);
				factory = context.getSocketFactory();
			} else factory = SocketFactory.getDefault();
			sock = createSocket(factory, host, port);
			OutputStream os = sock.getOutputStream();
			// path comes from getFile, so it includes any query string, which is sent as part of
			// the request target.
			String request = "DELETE " + path + " HTTP/1.1\r\n" +
				"Host: " + hostHeader + "\r\n" +
				"\r\n";
			os.write(request.getBytes("ISO-8859-1"));
			os.flush();
			InputStream is = sock.getInputStream();
			int len = 50;
			byte[] buf = new byte[len];
			int j, n;
			for(j = 0, n = 0; j < len; j += n) {
				if((n = is.read(buf, j, len - j)) == -1) break;
			}
			String ans = new String(buf, "ISO-8859-1");
			sock.close(); sock = null;
			j = ans.indexOf(' ');
			int code = 0;
			if(j > 0 && ans.regionMatches(0, "HTTP", 0, 4))
				code = Integer.parseInt(ans.substring(j + 1, j + 1 + 3));
			if(code >= 300)
				return false;
		} catch(Exception e) {
			log.error(url + " : delete: " + e);
			if(sock != null) {
				try { sock.close(); } catch(Exception e2) {}
			}
			return false;
		}
		return true;
	}

	// a TLS socket checks the server name against its certificate
	private static Socket createSocket(SocketFactory factory, String host, int port) throws IOException {
		Socket sock = factory.createSocket(host, port);
		if(sock instanceof SSLSocket) {
			SSLParameters params = ((SSLSocket)sock).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket)sock).setSSLParameters(params);
		}
		return sock;
	}

	public static String getHostHeader(URL url) {
		int port = url.getPort();
		return url.getHost() + (port != -1 ? ':' + Integer.toString(port) : "");
	}
}
