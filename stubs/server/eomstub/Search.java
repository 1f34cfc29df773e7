// Stand-in for the EOM content repository server, which cannot be had here: its search engine,
// which evaluates the query XML that com.evmefen.eom.query.Serialiser writes over the objects of
// the folder tree. It supports the ObjectInfo, SysAttributes and Attributes sections with the
// EQ, GT, GE, LT, LE, INC, EXIST and EMPTY operators, AND, OR, NOT, Where paths,
// MaxResultItems and Sort on name, created, modified or size (type='desc' for the reverse
// order); any other term or sort key raises a RepositoryError rather than matching everything.
package eomstub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import EOM.RepositoryError;

class Search {
	static final String NS_QUERY = "http://EvmeFen.com/EOM/SearchEngine/query";

	final Store store;
	int maxResults;
	private final List<String[]> where = new ArrayList<String[]>();
	private final List<Element> conditions = new ArrayList<Element>();
	private Comparator<Store.Node> order;

	Search(Store store, String queryXml) throws RepositoryError {
		this.store = store;
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// the library sends the query's UTF-8 bytes widened to chars, as the repository keeps strings
			root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(queryXml.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
		} catch (Exception ex) {
			throw new RepositoryError(1, "bad query: " + ex.getMessage());
		}
		collect(root);
	}

	/** the conditions, the Where paths and the properties of the query */
	private void collect(Element parent) throws RepositoryError {
		for (Element e : children(parent)) {
			String ln = e.getLocalName();
			if (NS_QUERY.equals(e.getNamespaceURI()) && (ln.equals("Query") || ln.equals("Boolean")))
				collect(e);
			else if (NS_QUERY.equals(e.getNamespaceURI()) && ln.equals("Where")) {
				for (Element p : children(e))
					where.add(new String[] { p.getAttribute("name"), p.getAttribute("recursive") });
			} else if (NS_QUERY.equals(e.getNamespaceURI()) && ln.equals("Properties")) {
				for (Element p : children(e))
					if (p.getLocalName().equals("MaxResultItems"))
						maxResults = Integer.parseInt(p.getAttribute("value"));
					else if (p.getLocalName().equals("Sort"))
						sortOn(p.getAttribute("on"), p.getAttribute("type").equals("desc"));
				if (e.hasAttributeNS(NS_QUERY, "maxResultItems"))
					maxResults = Integer.parseInt(e.getAttributeNS(NS_QUERY, "maxResultItems"));
			} else if (NS_QUERY.equals(e.getNamespaceURI()) && ln.equals("Query_UI"))
				continue;
			else
				conditions.add(e);
		}
	}

	/** the next sort key: the results are sorted on it where the keys before it are equal */
	private void sortOn(String on, boolean descending) throws RepositoryError {
		Comparator<Store.Node> c;
		switch (on) {
		case "name": c = Comparator.comparing(n -> n.name); break;
		case "created": c = Comparator.comparingInt(n -> n.created); break;
		case "modified": c = Comparator.comparingInt(n -> n.modified); break;
		case "size": c = Comparator.comparingInt(n -> n.content.length); break;
		default: throw new RepositoryError(2, "unsupported sort key: " + on);
		}
		c = descending ? c.reversed() : c;
		order = order == null ? c : order.thenComparing(c);
	}

	/** the objects of the folder tree that the query finds, in the order of the tree or of its sort keys */
	List<Store.Node> find() throws RepositoryError {
		List<Store.Node> found = new ArrayList<Store.Node>();
		find(store.root, found);
		if (order != null)
			found.sort(order);
		return maxResults > 0 && found.size() > maxResults ? found.subList(0, maxResults) : found;
	}

	private void find(Store.Node folder, List<Store.Node> found) throws RepositoryError {
		for (Store.Node n : folder.children) {
			if (inWhere(n) && matches(n))
				found.add(n);
			if (n.isFolder())
				find(n, found);
		}
	}

	private boolean inWhere(Store.Node n) {
		if (where.isEmpty())
			return true;
		String path = "/" + String.join("/", n.path());
		for (String[] w : where) {
			String dir = w[0].endsWith("/") ? w[0] : w[0] + "/";
			if (path.startsWith(dir) && ("true".equals(w[1]) || path.indexOf('/', dir.length()) < 0))
				return true;
		}
		return false;
	}

	boolean matches(Store.Node n) throws RepositoryError {
		for (Element c : conditions)
			if (!eval(c, n))
				return false;
		return true;
	}

	private boolean eval(Element e, Store.Node n) throws RepositoryError {
		String ln = e.getLocalName();
		if (NS_QUERY.equals(e.getNamespaceURI())) {
			switch (ln) {
			case "AND":
			case "Together":
				for (Element c : children(e))
					if (!eval(c, n))
						return false;
				return true;
			case "OR":
				for (Element c : children(e))
					if (eval(c, n))
						return true;
				return false;
			case "NOT":
				for (Element c : children(e))
					if (!eval(c, n))
						return true;
				return false;
			default:
				throw new RepositoryError(2, "unsupported query element: " + ln);
			}
		}
		if (ln.equals("ObjectInfo") || ln.equals("SysAttributes") || ln.equals("Attributes"))
			return section(ln, e, new ArrayList<String>(), n);
		throw new RepositoryError(2, "unsupported query section: " + ln);
	}

	/** the terms of a section, each a path of elements with a value at its end */
	private boolean section(String section, Element e, List<String> path, Store.Node n) throws RepositoryError {
		List<Element> children = children(e);
		if (children.isEmpty())
			return term(section, path, e.getAttributeNS(NS_QUERY, "op"), e.getTextContent().trim(), n);
		for (Element c : children) {
			boolean b;
			if (NS_QUERY.equals(c.getNamespaceURI()) && c.getLocalName().equals("NOT"))
				b = !section(section, c, path, n);
			else if (NS_QUERY.equals(c.getNamespaceURI()) && c.getLocalName().equals("OR")) {
				b = false;
				for (Element o : children(c))
					b |= section(section, wrap(o), path, n);
			} else if (NS_QUERY.equals(c.getNamespaceURI()) && c.getLocalName().equals("AND"))
				b = section(section, c, path, n);
			else {
				List<String> p = new ArrayList<String>(path);
				p.add(c.getLocalName());
				b = section(section, c, p, n);
			}
			if (!b)
				return false;
		}
		return true;
	}

	private static Element wrap(Element e) {
		Element w = e.getOwnerDocument().createElement("w");
		w.appendChild(e.cloneNode(true));
		return w;
	}

	private boolean term(String section, List<String> path, String op, String value, Store.Node n) throws RepositoryError {
		List<String> values = new ArrayList<String>();
		if (section.equals("ObjectInfo")) {
			if (path.size() != 1)
				throw new RepositoryError(2, "unsupported ObjectInfo term: " + path);
			String field = path.get(0);
			switch (field) {
			case "name": values.add(n.name); break;
			case "type":
				if (op.length() == 0 || op.equals("EQ"))
					return store.isA(n.type, value);
				values.add(n.type);
				break;
			case "creator": values.add(n.creator); break;
			case "owner": values.add(n.owner); break;
			case "locker": values.add(n.locker); break;
			case "description": values.add(n.description); break;
			case "status": values.add(n.status); break;
			case "size": values.add(Integer.toString(n.content.length)); break;
			case "created": values.add(Integer.toString(n.created)); break;
			case "modified": values.add(Integer.toString(n.modified)); break;
			case "path": return ("/" + String.join("/", n.path())).startsWith(value.endsWith("/") ? value : value + "/");
			case "folder": return n.parent != null && ("/" + String.join("/", n.parent.path())).equals(value);
			default: throw new RepositoryError(2, "unsupported ObjectInfo field: " + field);
			}
		} else {
			String xml = section.equals("SysAttributes") ? n.systemAttributes : n.attributes;
			if (xml.length() > 0) {
				try {
					Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
					select(d.getDocumentElement(), path, 0, values);
				} catch (Exception ex) {
					// metadata that does not parse has no values
				}
			}
		}
		switch (op.length() == 0 ? "EQ" : op) {
		case "EXIST": return !values.isEmpty();
		case "EMPTY": return values.isEmpty() || values.stream().allMatch(String::isEmpty);
		case "EQ": return values.stream().anyMatch(v -> v.matches(value.replace(".", "\\.").replace("*", ".*")));
		case "INC": return values.stream().anyMatch(v -> v.toLowerCase().contains(value.toLowerCase()));
		case "GT": return values.stream().anyMatch(v -> compare(v, value) > 0);
		case "GE": return values.stream().anyMatch(v -> compare(v, value) >= 0);
		case "LT": return values.stream().anyMatch(v -> compare(v, value) < 0);
		case "LE": return values.stream().anyMatch(v -> compare(v, value) <= 0);
		default: throw new RepositoryError(2, "unsupported operator: " + op);
		}
	}

	/** the text of the elements at the path, its first step the document element */
	private static void select(Element e, List<String> path, int j, List<String> values) {
		if (!e.getTagName().equals(path.get(j)))
			return;
		if (j == path.size() - 1) {
			values.add(e.getTextContent().trim());
			return;
		}
		for (Element c : children(e))
			select(c, path, j + 1, values);
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException ex) {
			return a.compareTo(b);
		}
	}

	static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				l.add((Element)c);
		return l;
	}
}
