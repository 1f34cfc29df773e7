// Stand-in for the EOM content repository server, which cannot be had here: the repository it
// keeps in memory (folders, files, formats, versions, users, object types), loaded at start
// from a data folder:
//   DATA_DIR/users.txt        one user a line: name password [group[:type] ...]
//   DATA_DIR/types.txt        one object type a line: type supertype
//   DATA_DIR/repository/...   folders and files; beside a file or folder X, the side files
//                             X@type, X@attributes, X@system_attributes and X@status hold
//                             its object type, user and system metadata and status; X@content
//                             is the content of a folder X of a compound story type; X@links
//                             links X's relationship roles, a line each:
//                             role_type role_name /path/of/other other_role_type other_role_name
package eomstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

class Store {
	static final short DATABASE_ID = 1;

	/** a repository object: a folder, a file, a shortcut, a user or a group */
	class Node {
		final long loid;
		byte[] uuid;
		byte[] suid = new byte[0];
		String name;
		String type;
		Node parent;
		List<Node> children;
		Node target;
		byte[] content = new byte[0];
		Map<String, byte[]> formats = new LinkedHashMap<String, byte[]>();
		String attributes = "", systemAttributes = "", usageTickets = "", description = "", formatAttributes = "";
		String creator, owner, lastModifier, locker = "";
		int created, modified, locked;
		String status = "";
		List<Node> versions = new ArrayList<Node>();
		/** the roles of an object; the object of a role; the roles a relationship role is linked to */
		List<Node> roles = new ArrayList<Node>();
		Node holder;
		List<Node> links = new ArrayList<Node>();
		/** a task: the principals it is assigned to, the objects attached to it, its status */
		List<String> assigned = new ArrayList<String>();
		List<Node> attached = new ArrayList<Node>();
		int taskStatus, completed, dueDate;
		String completedBy = "";
		/** a correlation: the role of the correlating object and the role of the correlated one */
		Node correlating, correlated;

		Node(long loid, String name, String type, Node parent, String creator) {
			this.loid = loid;
			this.name = name;
			this.type = type;
			this.creator = this.owner = this.lastModifier = creator;
			this.created = this.modified = now();
			uuid = uuidBytes(UUID.randomUUID());
			if (parent != null) {
				this.parent = parent;
				parent.children.add(this);
			}
			nodes.put(loid, this);
		}

		boolean isFolder() {
			return children != null;
		}

		/** a copy of the content and the information, kept as a version */
		Node snapshot() {
			Node v = new Node(newLoid(), name, type, null, lastModifier);
			v.content = content.clone();
			v.attributes = attributes;
			v.systemAttributes = systemAttributes;
			v.description = description;
			v.creator = creator;
			v.owner = owner;
			v.created = modified;
			v.modified = modified;
			v.parent = this;
			return v;
		}

		String[] path() {
			List<String> l = new ArrayList<String>();
			for (Node n = this; n.parent != null && n != root; n = n.parent)
				l.add(0, n.name);
			return l.toArray(new String[l.size()]);
		}

		Node child(String name) {
			if (children != null)
				for (Node c : children)
					if (c.name.equals(name))
						return c;
			return null;
		}
	}

	final Map<Long, Node> nodes = new HashMap<Long, Node>();
	final Map<String, Node> users = new LinkedHashMap<String, Node>();
	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, Node> groups = new LinkedHashMap<String, Node>();
	final Map<String, List<String>> memberships = new HashMap<String, List<String>>();
	final Map<String, String> supertypes = new HashMap<String, String>();
	final Map<Integer, String> sessions = new HashMap<Integer, String>();
	final Map<String, String> properties = new HashMap<String, String>();
	final List<Node> correlations = new ArrayList<Node>();
	private final Map<Integer, Object[]> transactions = new HashMap<Integer, Object[]>();
	Node root;
	/** the X@links files, read once the whole tree is loaded */
	private final Map<Node, String> sideLinks = new LinkedHashMap<Node, String>();
	private long lastLoid;
	private int lastSession;

	static int now() {
		return (int)(System.currentTimeMillis() / 1000);
	}

	/** JacORB escapes '/' and '&' in object keys: loids and session ids have no such byte */
	private static boolean escaped(long v) {
		for (int j = 0; j < 8; j++, v >>>= 8)
			if ((v & 0xff) == '/' || (v & 0xff) == '&')
				return true;
		return false;
	}

	synchronized long newLoid() {
		long loid;
		do
			loid = (long)DATABASE_ID << 48 | ++lastLoid;
		while (escaped(loid));
		return loid;
	}

	synchronized int newSession(String user) {
		do
			++lastSession;
		while (escaped(lastSession));
		sessions.put(lastSession, user);
		return lastSession;
	}

	static byte[] uuidBytes(UUID u) {
		byte[] b = new byte[16];
		for (int j = 0; j < 8; j++) {
			b[j] = (byte)(u.getMostSignificantBits() >>> (56 - 8 * j));
			b[8 + j] = (byte)(u.getLeastSignificantBits() >>> (56 - 8 * j));
		}
		return b;
	}

	static byte[] loidBytes(long loid) {
		byte[] b = new byte[8];
		for (int j = 0; j < 8; j++)
			b[j] = (byte)(loid >>> (56 - 8 * j));
		return b;
	}

	static long loidOf(byte[] b, int off) {
		long l = 0;
		for (int j = 0; j < 8; j++)
			l = l << 8 | (b[off + j] & 0xff);
		return l;
	}

	/** is type, or one of its supertypes, superType */
	boolean isA(String type, String superType) {
		for (String t = type; t != null; t = supertypes.get(t))
			if (t.equals(superType))
				return true;
		return false;
	}

	/** the object's role of that type and name, made when absent and create is true */
	Node role(Node owner, String type, String name, boolean create) {
		for (Node r : owner.roles)
			if (r.type.equals(type) && r.name.equals(name))
				return r;
		if (!create)
			return null;
		Node r = new Node(newLoid(), name, type, null, owner.lastModifier);
		r.holder = owner;
		owner.roles.add(r);
		return r;
	}

	/** keeps what a transaction of the session may change, to restore it on rollback */
	synchronized void begin(int session) {
		Map<Long, Object[]> saved = new HashMap<Long, Object[]>();
		for (Node n : nodes.values())
			saved.put(n.loid, new Object[] { n.name, n.content, n.attributes, n.systemAttributes, n.description, n.status, n.type });
		transactions.put(session, new Object[] { saved, lastLoid });
	}

	synchronized void commit(int session) {
		transactions.remove(session);
	}

	@SuppressWarnings("unchecked")
	synchronized void rollback(int session) {
		Object[] t = transactions.remove(session);
		if (t == null)
			return;
		for (Node n : new ArrayList<Node>(nodes.values())) {
			Object[] v = ((Map<Long, Object[]>)t[0]).get(n.loid);
			if (v == null) {
				// made in the transaction
				nodes.remove(n.loid);
				if (n.parent != null && n.parent.children != null)
					n.parent.children.remove(n);
				if (n.holder != null)
					n.holder.roles.remove(n);
				correlations.remove(n);
				continue;
			}
			n.name = (String)v[0];
			n.content = (byte[])v[1];
			n.attributes = (String)v[2];
			n.systemAttributes = (String)v[3];
			n.description = (String)v[4];
			n.status = (String)v[5];
			n.type = (String)v[6];
		}
	}

	Node findByUuid(byte[] uuid) {
		for (Node n : nodes.values())
			if (java.util.Arrays.equals(n.uuid, uuid))
				return n;
		return null;
	}

	void load(Path dataDir) throws IOException {
		properties.put("System/DatabaseId", Short.toString(DATABASE_ID));
		properties.put("System/RepositoryId", "EOM-stand-in");
		for (String line : Files.readAllLines(dataDir.resolve("types.txt"))) {
			String[] t = line.trim().split("\\s+");
			if (t.length == 2)
				supertypes.put(t[0], t[1]);
		}
		root = new Node(newLoid(), "", "EOM::Folder", null, "system");
		root.children = new ArrayList<Node>();
		for (String line : Files.readAllLines(dataDir.resolve("users.txt"))) {
			String[] t = line.trim().split("\\s+");
			if (t.length < 2)
				continue;
			users.put(t[0], new Node(newLoid(), t[0], "EOM::User", null, "system"));
			passwords.put(t[0], t[1]);
			List<String> gl = new ArrayList<String>();
			// a group name, or name:type for a kind of group such as EOM::Team
			for (int j = 2; j < t.length; j++) {
				String[] g = t[j].split(":", 2);
				if (!groups.containsKey(g[0]))
					groups.put(g[0], new Node(newLoid(), g[0], g.length > 1 ? g[1] : "EOM::Group", null, "system"));
				gl.add(g[0]);
			}
			memberships.put(t[0], gl);
		}
		loadTree(dataDir.resolve("repository"), root);
		for (Map.Entry<Node, String> e : sideLinks.entrySet())
			for (String line : e.getValue().split("\n")) {
				String[] t = line.trim().split("\\s+");
				if (t.length < 5)
					continue;
				Node other = root;
				for (String s : t[2].substring(1).split("/"))
					other = other.child(s);
				Node r = role(e.getKey(), t[0], t[1], true), o = role(other, t[3], t[4], true);
				r.links.add(o);
				o.links.add(r);
			}
	}

	private void loadTree(Path dir, Node folder) throws IOException {
		List<Path> entries;
		try (Stream<Path> s = Files.list(dir)) {
			entries = s.sorted().toList();
		}
		for (Path p : entries) {
			String name = p.getFileName().toString();
			if (name.contains("@"))
				continue;
			Node n;
			if (Files.isDirectory(p)) {
				n = new Node(newLoid(), name, "EOM::Folder", folder, "system");
				n.children = new ArrayList<Node>();
				loadTree(p, n);
				n.content = side(p, "content", "").getBytes(StandardCharsets.ISO_8859_1);
			} else {
				n = new Node(newLoid(), name, "EOM::File", folder, "system");
				n.content = Files.readAllBytes(p);
			}
			// the sample's objects keep their uuid from one start to the next: content can name them
			n.uuid = uuidBytes(UUID.nameUUIDFromBytes(("/" + String.join("/", n.path())).getBytes(StandardCharsets.UTF_8)));
			n.type = side(p, "type", n.type).trim();
			n.attributes = side(p, "attributes", "");
			n.systemAttributes = side(p, "system_attributes", "");
			n.status = side(p, "status", "").trim();
			sideLinks.put(n, side(p, "links", ""));
			for (String a : side(p, "assigned", "").trim().split("\\s+"))
				if (a.length() > 0)
					n.assigned.add(a);
		}
	}

	/** the side file's text, as the repository keeps strings: UTF-8 bytes widened to chars */
	private static String side(Path p, String what, String dflt) throws IOException {
		Path s = p.resolveSibling(p.getFileName() + "@" + what);
		return Files.exists(s) ? new String(Files.readAllBytes(s), StandardCharsets.ISO_8859_1) : dflt;
	}
}
