// Stand-in for the data-source server that com.evmefen.datasource.client reads over SOAP on HTTP,
// which cannot be had here: a JDK HttpServer on loopback that answers the GET requests SoapProxy
// makes (?objid=ID&op=next[&n=N], op=size, op=destroy) from the data set it is given, a list of
// resources (XML elements) for each result set id, read from its cursor. A result is a SOAP 1.2
// envelope whose rpc:result names the element that holds it (enc:arraySize for op=next with n);
// an unknown result set or operation is answered with a SOAP Fault, with HTTP status 200 as
// SoapProxy reads it.
package dsstub;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DataSourceServer {
	static final String ENVELOPE = "<env:Envelope xmlns:env='http://www.w3.org/2002/06/soap-envelope'"
		+ " xmlns:enc='http://www.w3.org/2002/06/soap-encoding' xmlns:rpc='http://www.w3.org/2002/06/soap-rpc'"
		+ " xmlns:ds='urn:evmefen:datasource'><env:Body>%s</env:Body></env:Envelope>";

	private final HttpServer http;
	private final Map<String, List<String>> sets;
	private final Map<String, Integer> cursors = new HashMap<String, Integer>();

	/** serves the result sets, each a list of XML elements, by their ids */
	public DataSourceServer(Map<String, List<String>> sets) throws Exception {
		this.sets = new HashMap<String, List<String>>(sets);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::answer);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/ds";
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void answer(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String p : query != null ? query.split("&") : new String[0]) {
			int eq = p.indexOf('=');
			if (eq > 0)
				q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String id = q.get("objid"), op = q.getOrDefault("op", "");
		List<String> set = sets.get(id);
		String body;
		if (set == null || !List.of("next", "size", "destroy").contains(op))
			body = fault(set == null ? "no such result set: " + id : "no such operation: " + op);
		else if (op.equals("size"))
			body = result(op, "", Integer.toString(set.size()));
		else if (op.equals("destroy")) {
			sets.remove(id);
			body = result(op, "", "");
		}
		else {
			int from = cursors.getOrDefault(id, 0);
			int n = q.containsKey("n") ? Integer.parseInt(q.get("n")) : 1;
			List<String> l = set.subList(Math.min(from, set.size()), Math.min(from + n, set.size()));
			cursors.put(id, from + l.size());
			body = result(op, q.containsKey("n") ? " enc:arraySize='" + l.size() + "'" : "", String.join("", l));
		}
		byte[] b = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String result(String op, String attrs, String content) {
		return "<ds:" + op + "Response><rpc:result>ds:return</rpc:result><ds:return" + attrs + ">" + content
			+ "</ds:return></ds:" + op + "Response>";
	}

	private static String fault(String message) {
		return "<env:Fault><env:Code><env:Value>env:Sender</env:Value><env:Subcode><env:Value>ds:NotFound</env:Value></env:Subcode>"
			+ "</env:Code><env:Reason>" + message + "</env:Reason><env:Detail><ds:exception><ds:className>DataSourceException</ds:className>"
			+ "<ds:message>" + message + "</ds:message></ds:exception></env:Detail></env:Fault>";
	}
}
