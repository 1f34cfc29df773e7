/*
 * A blocking FTP client that drives one control socket and opens a separate data socket for each
 * transfer or listing. Every command is followed by getResponseLine, which stores the final reply
 * in the shared field line, and callers decide success from its first digit (1 preliminary, 2
 * done, 3 more input needed). The constructor connects and reads the greeting, then login must run
 * before any file command. Data connections use either PORT with a local listening socket or PASV
 * with an outgoing connect, and each begin* call must be paired with its end* call so the
 * completion reply is consumed.
 */
package com.evmefen.wa.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Ftp {
	
	static final Logger log = Logger.getLogger(Ftp.class);

	final static boolean TRACE = false;	

	final static private boolean USE_SOCKET_CHANNEL=true;
	final static private boolean USE_SINGLE_SERVER_SOCKET=false;
	
	/**
	 * Read timeout in milliseconds on the control socket; getResponseLine turns a timeout into an
	 * IOException.
	 */
	private final static int soTimeout=60000;

	/**
	 * Control port; stays 21 unless the constructor gets a port greater than zero.
	 */
	int cp=21;
	boolean usePassiveMode = false;
	/**
	 * ds is the current data connection, set by the open*DataConnection methods and reset to null
	 * once a transfer ends.
	 */
	Socket cs,ds;
	ServerSocket serverSocket;
	String portStr;

	BufferedReader reader;
	BufferedWriter writer;
	String server;
	String user;
	String passwd;
	
	/**
	 * Last reply line read; most methods test line.charAt(0) right after a command, so no other
	 * command may run in between.
	 */
	String line;	

	
	public Ftp(String ipOrAddr, int port) throws IOException {
		this(ipOrAddr, port, false);
	}
	
	/**
	 * The connection is opened at once, so construction fails with an IOException if the server is
	 * unreachable or its greeting is not 2xx.
	 */
	public Ftp(String ipOrAddr, int port, boolean passiveMode) throws IOException {
		server = ipOrAddr;
		usePassiveMode = passiveMode;
		if (port > 0) cp = port;
		open();
		return;
	}
	
	
	/**
	 * Also used to reconnect when a passive data connection cannot be opened; the greeting (for
	 * example 220) must start with '2' or the socket is closed.
	 */
	protected void open() throws IOException {
		reader = new BufferedReader(
				new InputStreamReader((cs = new Socket(server,cp))
				.getInputStream()));
		writer = new BufferedWriter(
				new OutputStreamWriter(cs.getOutputStream()));		
		// setting SO_TIMEOUT
		cs.setSoTimeout(soTimeout);
		
		getResponseLine();		
		if (line.charAt(0) != '2'){
			cs.close();
			throw new IOException("server '" + server + "' not ready");
		}
		return;
	}

	
	/**
	 * QUIT is sent without reading its reply, and any I/O error while closing is swallowed.
	 */
	public void disconnect(){
		try {
			sendCmd("QUIT");
			if (reader != null) reader.close();
			if (writer != null) writer.close();
			if (cs != null)     cs.close();
			if (ds != null)     ds.close();
		}catch (IOException ignore){}
		
	}
	
	
	public void login(String u, String passwd) throws IOException {
		// Credentials are kept even when u is null so openPassiveDataConnection can log in again
		// after reconnecting.
		user = u; this.passwd = passwd;
		
		if (u == null) return;

		sendCmd("USER " + u);
		getResponseLine();

        char c;

        // 2xx after USER means no password is needed; 3xx asks for PASS; anything else fails.
        if ((c = line.charAt(0)) == '2') return;

        if (c != '3') throw new IOException("ftp err: "+ line);

		// With a null password the method returns after a 3xx without sending PASS.
		if (passwd == null) return;

		writer.write( "PASS " + passwd + "\r\n");
		writer.flush();
		getResponseLine();

		if ((c = line.charAt(0)) == '2') return;

		// A 3xx after PASS (the server wants more, such as an account) is logged and then treated
		// as a failure like any other non-2xx.
		if (c == '3'){
			log.error("ftp err: "+ line);
		}
		throw new IOException("ftp err: "+ line);
	}

	
	/**
	 * Lines that are not three digits followed by a space or hyphen are skipped; for a multi-line
	 * reply such as "230-Welcome" it keeps reading until a line starting with "230 " and returns
	 * that last line.
	 */
	public String getResponseLine() throws IOException {
		try{
			char c=0;
			line = reader.readLine();
			
			while(line != null){
				if (line.length() >= 4 && Character.isDigit(line.charAt(0)) 
					&& Character.isDigit(line.charAt(1)) 
					&& Character.isDigit(line.charAt(2)))
				{ 
					c = line.charAt(3);
					if (c == ' ' || c == '-') break;
				}
				if (log.isDebugEnabled()) log.debug("get - bad replay: " + line);
				line = reader.readLine();
			}
			// readLine returned null: the server closed the control connection.
			if (line == null){
				throw new IOException("end of stream");
			}
			
			if (c == '-'){
				String s = line.substring(0,3) + ' ';
				while(true){
					 line = reader.readLine();
					 if (line == null) throw new IOException("end of stream");
					 if (line.startsWith(s)){		break;				 }
				}
			}
			
			return line;
		}catch(SocketTimeoutException ex){
			log.error(ex);
			throw new IOException("ftp read timeout");
		}
	}
	
	
	public void sendCmd(String cmd) throws IOException {
		String s;
		writer.write(s = cmd + "\r\n");		
		writer.flush();
		return;
	}
	
	
	public String sendCmdWithReply(String cmd) throws IOException {		
		String s;
		writer.write(s = cmd + "\r\n");
		writer.flush();
		return getResponseLine();
	}
	
	
	/**
	 * Active mode: listens on an ephemeral port of the control socket's local address and sends
	 * its first four address bytes plus the port as two bytes, e.g. port 50000 gives 195,80
	 * (195*256+80). cmd must then get a 1xx reply before accept, which waits up to 120 seconds;
	 * the listener is closed on every path.
	 */
	public void openDataConnection(String cmd) throws IOException {
		ServerSocket ss = new ServerSocket();

		InetAddress ia = cs.getLocalAddress();
		ss.bind(new InetSocketAddress(ia, 0));
		ss.setSoTimeout(120000);
		int port=ss.getLocalPort();
		byte[] la=ia.getAddress();
		String ps="PORT "+(la[0]&0xFF)+','+
					(la[1]&0xFF)+','+
					(la[2]&0xFF)+','+
					(la[3]&0xFF)+','+
					((port>>8)&0xFF)+','+
					(port&0xFF);
		sendCmd(ps);
		getResponseLine();		
		if (line.charAt(0) != '2') {
			ss.close();
			throw new IOException("ftp err: " + line);
		}
		try{
			sendCmdWithReply(cmd);
			if (line.charAt(0) != '1') throw new IOException("ftp err: "+ line);
			ds = ss.accept();
		}catch(IOException ex){
			ss.close();
			throw ex;
		}
		ss.close();
		return;		
	}

	
	/**
	 * Always uses passive mode, whatever usePassiveMode says, and restores no working directory on
	 * retry.
	 */
	public void openDataConnection() throws IOException {
		openPassiveDataConnection(null);
		return;
	}
	
	
	public void openPassiveDataConnection(String currentWorkDir) throws IOException {
		boolean connected;
		
		for(int attempt=0;;){
			sendCmd("PASV");
			getResponseLine();
			
			if(line.charAt(0) != '2' || line.charAt(1) != '2' || line.charAt(2) != '7'){
				throw new IOException("ftp err: " + line);
			}
			
			int pos=line.indexOf('(');
			if (pos <= 0){
				throw new IOException("ftp err- unexpected format: " + line);
			}
			
			StringTokenizer st=new StringTokenizer(line.substring(pos+1),",)");
			String[] t=new String[6];
			int k;
			for(k=0;k < 6 && st.hasMoreTokens();k++) t[k]=st.nextToken();
			if (k < 6){
				throw new IOException("ftp err- unexpected format: " + line);
			}
			
			String ip=t[0]+'.'+t[1]+'.'+t[2]+'.'+t[3];
			int port=(Integer.parseInt(t[4]) << 8)|Integer.parseInt(t[5]);

			SocketChannel sc=SocketChannel.open();		
			sc.configureBlocking(false);
			InetSocketAddress isocka;
			connected=sc.connect(isocka=new InetSocketAddress(ip,port));
			
			// Polls finishConnect with sleeps of 1, 2, 4 ... 512 ms, then 1024 ms; after 19 sleeps
			// (about 10.2 seconds in total) the attempt is given up.
			int loops=19;
			long to=1;
			while(!(connected=sc.finishConnect()) && loops-->0){
				try{Thread.sleep(to);}catch(InterruptedException exx){}
				if (to<1000) to*=2;
			}
			if (connected){
				// The socket goes back to blocking mode so the streams obtained from it behave
				// like a plain Socket's.
				sc.configureBlocking(true);
				ds=sc.socket();
				break;
			}
			sc.socket().close();
			
			// retry just one more time
			if (attempt++ != 0) throw new IOException("cannot open data connection");
			
			log.error("cannot open data connection, retrying ...");
			disconnect();
			try{Thread.sleep(1000);}catch(InterruptedException exx){}
			open();
			login(user,passwd);
			if (currentWorkDir != null && currentWorkDir.length() > 0
				&& !cwd(currentWorkDir))
			{
				throw new IOException(
					"cannot do a CWD to: " + currentWorkDir);
			}
		}
		
		return;
	}
	
	
	/**
	 * True only for a 2xx reply; any exception is logged and yields false instead of propagating.
	 */
	public boolean poll(){
		try{
			sendCmdWithReply("NOOP");
			char c;
			if((c = line.charAt(0)) != '2') return false;
			return true;
		}catch(Exception ex){
			log.error("NOOP: " + ex);
		}
		return false;
	}
	
	
	/**
	 * A null path sends a bare CWD; non-2xx replies return false while I/O errors still throw.
	 */
	public boolean cwd(String p) throws IOException {
		if (p != null) sendCmdWithReply("CWD " + p);
		else		   sendCmdWithReply("CWD" );
		char c;		
		if ((c = line.charAt(0)) == '2') return true;
		return false;
	}
	
	
	public boolean mkd(String p) throws IOException {
		sendCmdWithReply("MKD " + p);
		char c;
		if((c = line.charAt(0)) == '2') return true;
		return false;
	}
	
	
	public boolean move(String src, String dest) throws IOException {
		return move(src, dest, true);
	}

	
	/**
	 * Random bytes (hlen of them) rendered by Hex.tohex, used by move as a temporary name suffix.
	 */
	private String getRandomHexString(int hlen){
		Random r=new Random();
		byte[] b=new byte[hlen];
		r.nextBytes(b);
		return Hex.tohex(b, 0, b.length);		
	}
	
	
	/**
	 * RNFR must answer 3xx (e.g. 350) before RNTO. If RNTO fails and tryRemove is set, dest is
	 * renamed to dest.<random>, src is moved onto dest and the renamed copy is removed; if src
	 * cannot be moved, dest is renamed back. The inner moves use the two-argument form, so they
	 * may recurse the same way.
	 */
	public boolean move(String src, String dest, boolean tryRemove) throws IOException {
		sendCmdWithReply("RNFR " + src);
		char c;
		if ((c = line.charAt(0)) == '3'){			
			sendCmdWithReply("RNTO " + dest);
			if ((c = line.charAt(0)) == '2') return true;
			if (!tryRemove) return false;
			String renamed=dest + '.' + getRandomHexString(5);
			if (move(dest, renamed)){
				if (move(src, dest)){
					// recursiveRemove starts at the root, so renamed is resolved from "/".
					return recursiveRemove(renamed, true, true);
				}else{
					move(renamed,dest);
					return false;
				}				
			}else return false;
		}
		return false;
	}
	
	
	public boolean remove(String p) throws IOException {
		sendCmdWithReply("DELE " + p);
		char c;
		if((c = line.charAt(0)) == '2') return true;
		return false;
	}
	
	
	public void upload(InputStream is, String path) throws IOException{
		upload(is, path, true);
		return;
	}


	/**
	 * With useMkd, "a/b/f.txt" first tries CWD a/b; if that fails it goes to "/" and enters or
	 * creates a and b one at a time, empty segments being skipped. A path without '/' ends in the
	 * root directory, since it falls into the second branch.
	 */
	public void upload(InputStream is, String path, boolean useMkd) throws IOException{
		String fname, wdir = null;

		if (useMkd){
			int r;
			if ((r=path.lastIndexOf('/')) >= 0 
				&& cwd(wdir=path.substring(0,r))) 
			{
				fname=path.substring(r+1);
			}else{
				String[] a=path.split("/",-1);
				int n=a.length;
				fname=a[--n];
				if (!cwd("/")) throw new IOException("cannot change dir to: /");
				
				String d;
				for(int j=0;j<n;j++){
					if ((d=a[j]).length() <= 0 || cwd(d)) continue;
					if (!mkd(d)) throw new IOException("cannot create subdir: '" + d 
						+ "' of path: " + path);				
					if (!cwd(d)) throw new IOException("cannot change dir to: '" + d 
						+ "' of path: " + path);
				}
			}
		}else fname=path;
		
		// Binary transfer type; the reply is not checked.
		sendCmdWithReply("TYPE I");

		if (usePassiveMode){
			openPassiveDataConnection(wdir);
			sendCmdWithReply("STOR "+ fname);
			// In passive mode the STOR reply is checked here; active mode checks it inside
			// openDataConnection.
			if (line.charAt(0) != '1') throw new IOException("ftp err: "+ line);
		}else openDataConnection("STOR " + fname);
		
		OutputStream os = ds.getOutputStream();
		byte[] buf=new byte[100*1024];
		int len;

		// Copies 100 KiB at a time until read returns -1; the input stream is left open for the
		// caller.
		while((len = is.read(buf, 0, buf.length)) >= 0){
			if (len > 0){
				os.write(buf,0,len);
			}
		}
		os.flush();
		os.close();
		// Closing the data socket marks end of file; only then does the server send the completion
		// reply (e.g. 226), which must be 2xx.
		ds.close(); ds = null;
		getResponseLine();
	
		if (line.charAt(0) != '2') throw new IOException("ulpload error: " + line);
	}
	

	/**
	 * The caller writes to the returned stream and must then call endUpload to read the completion
	 * reply.
	 */
	public OutputStream beginUpload(String path) throws IOException{
		return beginUpload(path, true);
	}

	
	public OutputStream beginUpload(String path, boolean useMkd) throws IOException {
		String fname, wdir = null;

		if (useMkd){
			int r;
			// Unlike upload, r must be greater than 0, so a path like "/f.txt" is handled by the
			// directory search below.
			if ((r=path.lastIndexOf('/')) > 0 
				&& cwd(wdir=path.substring(0,r))) 
			{
				fname=path.substring(r+1);
			}else if (r >= 0){
			
				// If the root cannot be entered, the leading slash is dropped and the path is
				// treated as relative to the current directory.
				if (path.charAt(0) == '/' && !cwd("/")){
					path = path.substring(1);
				}
			
				// "/+" merges repeated slashes; n is 1 only when a stripped leading slash left no
				// other '/'.
				String[] a=path.split("/+",-1);
				int n=a.length, k;

				if (n > 1) {
					fname = a[--n];
					if (a[0].length() == 0) a[0] = null;

					k = n - 1;
					StringBuilder sb = new StringBuilder();
					int k0;
					if (a[0] != null){ k0 = 0;}
					else{
						k0 = 1;
						sb.append('/');
					}
					sb.append(a[k0]);
					
					// try to change dir the most deeper existing folder in the given path
					int prelen=sb.length();
					// Searches from the deepest prefix upward, e.g. for "/x/y/z/f" it tries
					// "/x/y/z", "/x/y", "/x"; if "/x" exists k ends at 1 and only y and z are
					// created below.
					for(;k >= k0;k--){
						 sb.setLength(prelen);
						 for(int i=k0+1;i<=k;i++){
							sb.append('/');
							sb.append(a[i]);
						}
						if (cwd(sb.toString())) break;
					}

					// k below k0 means no prefix exists; absolute paths then restart from "/",
					// relative ones build from the current directory.
					if (k < k0 && a[0] == null && !cwd("/")) 
						throw new IOException("cannot change dir to: /");
					k++;			
					for(int i=k;i<n;i++){
						if (!mkd(a[i])) throw new IOException("cannot create subdir: '" + a[i] 
							+ "' of path: " + path);
						if (!cwd(a[i])) throw new IOException("cannot change dir to: '" + a[i] 
						+ "' of path: " + path);
					}
				}else fname=path;
			}else fname = path;
		}else fname=path;

		sendCmdWithReply("TYPE I");

		if (usePassiveMode){
			openPassiveDataConnection(wdir);
			sendCmdWithReply("STOR "+ fname);
			if (line.charAt(0) != '1') throw new IOException("ftp err: "+ line);
		}else openDataConnection("STOR "+ fname);
		
		return ds.getOutputStream();
	}


	/**
	 * Does nothing when no data connection is open; shutdownOutput signals end of file before the
	 * 2xx reply is required.
	 */
	public void endUpload() throws IOException {
		if (ds != null){
			ds.shutdownOutput();
			ds.close(); ds = null;
			getResponseLine();
		
			if (line.charAt(0) != '2') throw new IOException("ulpload error: " + line);
		}
	}
	

	public void download(String path, OutputStream os) throws IOException{
		download(path, os, true);
	}
	

	/**
	 * Always starts from "/" and enters each non-empty segment; no directory is created, so a
	 * missing one throws. os is flushed but not closed.
	 */
	public void download(String path, OutputStream os, boolean useCwd) throws IOException{
		String fname, wdir = null;
		if (useCwd){
			int r;
			if ((r=path.lastIndexOf('/')) >= 0) wdir=path.substring(0,r);
			String[] a=path.split("/",-1);
			int n=a.length;
			fname=a[--n];
			if (!cwd("/")) throw new IOException("cannot change dir to: /");
			
			for(int j=0;j<n;j++){
				String d=a[j];
				if (d.length() <= 0 || cwd(d)) continue;
				throw new IOException("cannot change dir to: '" + d 
					+ "' of path: " + path);
			}			
		}else fname=path;
		
		sendCmdWithReply("TYPE I");
		if (usePassiveMode){
			openPassiveDataConnection(wdir);
			sendCmdWithReply("RETR "+ fname);
			if (line.charAt(0) != '1') throw new IOException("ftp err: "+ line);
		}else openDataConnection("RETR "+ fname);
		
		InputStream is = ds.getInputStream();
		byte[] buf=new byte[100*1024];
		int len;

		while((len = is.read(buf, 0, buf.length)) >= 0){
			if (len > 0) os.write(buf,0,len);
		}
		os.flush();

		is.close();
		ds.close(); ds = null;
		getResponseLine();
	
		if (line.charAt(0) != '2') throw new IOException("download error: " + line);
	}
	
	
	public InputStream beginDownload(String path) throws IOException {
		return beginDownload(path, true);
	}	

	
	/**
	 * Same navigation as download; the caller reads the returned stream and must call endDownload.
	 */
	public InputStream beginDownload(String path, boolean useCwd) throws IOException{
		String fname, wdir = null;
		if (useCwd){
			int r;
			if ((r=path.lastIndexOf('/')) >= 0) wdir=path.substring(0,r);
			String[] a=path.split("/",-1);
			int n=a.length;
			fname=a[--n];
			if (!cwd("/")) throw new IOException("cannot change dir to: /");
			
			for(int j=0;j<n;j++){
				String d=a[j];
				if (d.length() <= 0 || cwd(d)) continue;
				throw new IOException("cannot change dir to: '" + d 
					+ "' of path: " + path);
			}			
		}else fname=path;
		
		sendCmdWithReply("TYPE I");
		if (usePassiveMode){
			openPassiveDataConnection(wdir);
			sendCmdWithReply("RETR "+ fname);
			if (line.charAt(0) != '1') throw new IOException("ftp err: "+ line);
		}else openDataConnection("RETR "+ fname);
		
		return ds.getInputStream();
	}
	

	/**
	 * Does nothing when no data connection is open; otherwise the server's completion reply must
	 * be 2xx.
	 */
	public void endDownload() throws IOException {
		if (ds != null){
			ds.shutdownInput();
			ds.close();
			ds = null;
			getResponseLine();		
			if (line.charAt(0) != '2'){
				throw new IOException("end download error: " + line);
			}			
		}
	}
	
	
	/**
	 * In passive mode 1xx means data follows; 2xx or 450 means nothing will be sent and returns
	 * true with nothing printed; other replies close the data socket and return false. In active
	 * mode a non-1xx reply throws from openDataConnection.
	 */
	public boolean list(String cmd, String path, PrintStream ps) throws IOException {
		if (path != null) cmd += ' ' + path;
		
		if (usePassiveMode){
			openPassiveDataConnection(null);
			sendCmdWithReply(cmd);
			char c;
			if ((c = line.charAt(0)) != '1'  && c != '2' && !line.startsWith("450")){
				log.error("list error: " + line + " closing ...");
				ds.shutdownInput();
				ds.shutdownOutput();
				ds.close();
				ds = null;
				return false;
			}
			if (c == '2' || line.startsWith("450")){
				ds.close();
				ds = null;
				return true;
			}
		}else openDataConnection(cmd);
		
		BufferedReader dr=new BufferedReader(
			new InputStreamReader(ds.getInputStream()));
		String s;
			
		while((s = dr.readLine()) != null) ps.println(s);
		// The completion reply after the listing is read but not checked.
		getResponseLine();
		dr.close();
		ds.close(); ds = null;
		return true;
	}
	

	/**
	 * Same reply handling as the PrintStream form, but returns an empty array for 2xx or 450 and
	 * null for a failed command.
	 */
	public String[] list(String cmd, String path) throws IOException {
		if (path != null) cmd += ' ' + path;
		
		if (usePassiveMode){
			openPassiveDataConnection(null);
			sendCmdWithReply(cmd);
			char c;
			if ((c = line.charAt(0)) != '1' && c != '2' && !line.startsWith("450")){
				log.error("list error: " + line + " closing ...");
				ds.shutdownInput(); ds.shutdownOutput();
				ds.close(); ds = null;
				return null;
			}
			if (c == '2' || line.startsWith("450")){
				ds.close();
				ds = null;
				return new String[0];
			}
		}else openDataConnection(cmd);
		BufferedReader dr=new BufferedReader(
			new InputStreamReader(ds.getInputStream()));
		List<String> slist = new ArrayList<>();
		String s;
			
		while((s = dr.readLine()) != null) slist.add(s); 
		
		dr.close();
		ds.close(); ds = null;
		getResponseLine();
		return slist.toArray(new String[slist.size()]);
	}
	

	/**
	 * Enters each segment from "/"; a missing middle segment returns false, and a missing last one
	 * is tried as a file with DELE. Once inside, every NLST entry is removed and, with
	 * includeFolder, CDUP and RMD remove the folder itself. split drops trailing empty strings, so
	 * "/" leaves d null and only the root's contents are removed.
	 */
	public boolean recursiveRemove(String path, boolean includeFolder, boolean ignoreErrors) 
		throws IOException 
	{
		if (!cwd("/")) throw new IOException("cannot change dir to: /");

		String[] a=path.split("/");
		char c;
		String d = null;

		for(int j=0;j<a.length;j++){
			if ((d=a[j]).length() <= 0) continue;
			sendCmdWithReply("CWD " + d);
			if ((c = line.charAt(0)) == '2') continue;
			if (j == (a.length - 1)){
				if (remove(d)) 
					return true;	// d was a file, and we removed it
				// d is not a file, or it was, but we could not remove it
				String err = line;
				// try to list it (this may be a directory that cannot be changed into)
				String[] la = list("LIST ", d);
				// proceed only if ok (means: it is a directory or file, that cannot be changed)
				if (la == null || la.length == 0) return false;
				if (ignoreErrors) return false;
				throw new IOException(path + " cannot remove: " + err);
			}
			return false;
		}

		// we are in the directory that corresponds to the removed item
		// we now recursively remove all files and folders

		boolean ok = true;	// an item might be not removed for any reason (permission, etc.)
		
		String[] l = list("NLST", null);
		if (l != null){
			// The call comes before "&& ok" so every entry is attempted even after an earlier
			// failure.
			for(String item:l) ok = recursiveRemoveImpl(item, ignoreErrors) && ok;
		}
		if (includeFolder){
			// change to the parent directory to remove the emptied folder
			if (d != null && d.length() > 0){
				sendCmdWithReply("CDUP");
				if (line.charAt(0) == '2'){
					// we are now in the parent dir: try to remove the old current working dir
					sendCmdWithReply("RMD " + d);
					if (line.charAt(0) == '2') return true;
					// cannot remove directory that was current working and became empty
					if (ignoreErrors) return false;
					throw new IOException(path + " cannot remove: " + line);
				}else{
					// we cannot change to the parent path
					if (ignoreErrors) return false;
					throw new IOException(path + " cannot remove: " + line);
				}
			}			
		}
		return ok;
	}

	
	/**
	 * DELE is tried first; on failure name is treated as a directory, its NLST entries are removed
	 * recursively (an entry equal to name is skipped so it is not revisited), then RMD runs. True
	 * only if everything underneath and the directory itself were removed.
	 */
	private boolean recursiveRemoveImpl(String name, boolean ignoreErrors) 
		throws IOException 
	{
		if (remove(name)) return true;
		
		boolean ok = true;
		String[] l = list("NLST", name);
		if (l != null){
			for(String item:l){
				if (!item.equals(name)) ok = recursiveRemoveImpl(item, ignoreErrors) && ok;
			}
		}

		sendCmdWithReply("RMD " + name);
		if (line.charAt(0) == '2') return ok;
		// the directory could not be removed
		if (ignoreErrors) return false;
		throw new IOException(name + " cannot remove: " + line);
	}
	

	/**
	 * Starts from "/", enters or creates each non-empty segment in turn and leaves the working
	 * directory at the last one.
	 */
	public void makeDirs(String folderPath) throws IOException {
		if (!cwd("/")) throw new IOException("cannot change dir to: /");

		String[] a=folderPath.split("/");
		String d = null;

		for(int j=0;j<a.length;j++){
			if ((d=a[j]).length() <= 0 || cwd(d)) continue;
			if (mkd(d)){
				 if (cwd(d)) continue;
				 throw new IOException(folderPath + " cannot cd to: " + d + " : " + line);
			}else throw new IOException(folderPath + " cannot create: " + d + " : " + line);
		}
		return;
	}
}
