// Stand-in for the EOM content repository server, which cannot be had here: the repository's
// objects (files, folders, compound stories served as bundles, shortcuts, versions, formats,
// users, groups, object types and workflow steps), one default servant that finds the object of
// each request by its key.
package eomstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;

import EOM.*;

/**
 * Serves the Store's in-memory objects through one operations object shared by the default
 * servants: each call reads the current request's key through server.key(), and node() looks its
 * loid up in store.nodes, throwing OBJECT_NOT_EXIST once the object is gone. kindOf picks the POA
 * that a node's reference goes to, and ref and item build references that carry the caller's
 * session id. Writers check locks against the session's user ("system" when the session is
 * unknown), and several also stamp the modifier and time. A FileFormat key's name makes bytes and
 * setBytes use that format rather than the content.
 */
class Objects implements BundleOperations, FileOperations, FolderOperations, ShortcutOperations, UserOperations, GroupOperations,
		FileVersionOperations, FileFormatOperations, ObjectTypeOperations, WorkflowOperations, WorkflowStepOperations,
		FormatRoleOperations, FormatLinkRoleOperations, TaskOperations, CorrelationOperations, QueryOperations {
	final EomServer server;
	final Store store;

	Objects(EomServer server) {
		this.server = server;
		this.store = server.store;
	}

	// helpers

	Store.Node node() {
		Store.Node n = store.nodes.get(server.key().loid);
		if (n == null)
			throw new OBJECT_NOT_EXIST();
		return n;
	}

	String user() {
		String u = store.sessions.get(server.key().session);
		return u != null ? u : "system";
	}

	String kindOf(Store.Node n) {
		if (n.holder != null)
			return n.type.equals("EOM::Format") ? "FormatRole" : "FormatLinkRole";
		if (n.parent != null && n.parent.versions.contains(n))
			return "FileVersion";
		if (store.isA(n.type, "EOM::CompoundStory")) {
			// a compound story holds its channel copies as a folder does
			if (n.children == null)
				n.children = new ArrayList<Store.Node>();
			return "Bundle";
		}
		if (n.isFolder())
			return "Folder";
		if (n.type.equals("EOM::Correlation"))
			return "Correlation";
		if (store.isA(n.type, "EOM::Task"))
			return "Task";
		if (n.type.equals("EOM::User") || store.groups.containsValue(n))
			return n.type.equals("EOM::User") ? "User" : "Group";
		if (store.isA(n.type, "EOM::Shortcut"))
			return "Shortcut";
		if (store.isA(n.type, "EOM::Query"))
			return "Query";
		return "File";
	}

	org.omg.CORBA.Object ref(Store.Node n, int session) {
		return server.ref(kindOf(n), session, n.loid, null);
	}

	ObjectInfo info(Store.Node n) {
		String vattrs = (n.isFolder() ? "<folder_size>" + n.children.size() + "</folder_size>" : "")
			+ (n.parent != null && store.isA(n.parent.type, "EOM::CompoundStory") ? "<in_bundle/>" : "");
		if (vattrs.length() > 0)
			vattrs = "<vattrs>" + vattrs + "</vattrs>";
		return new ObjectInfo(n.name, n.type, new PersistentState(Store.loidBytes(n.loid), n.uuid, n.suid, 0),
			new StatusInfo(n.status, n.status), n.description, n.creator, n.owner, n.lastModifier, n.locker,
			n.created, n.modified, n.locked, n.content.length, n.attributes, n.systemAttributes, vattrs, n.usageTickets);
	}

	ObjectItem item(Store.Node n, int session) {
		return new ObjectItem(_ObjectHelper.narrow(ref(n, session)), info(n));
	}

	/** the loid as the library writes it */
	static String loidString(long loid) {
		return com.evmefen.wa.util.EomDb.serialiseLoid(Store.loidBytes(loid));
	}

	private void touch(Store.Node n) {
		n.modified = Store.now();
		n.lastModifier = user();
	}

	private void checkNotLockedByOther(Store.Node n) throws ObjectLocked {
		if (n.locker.length() > 0 && !n.locker.equals(user()))
			throw new ObjectLocked(n.locker);
	}

	/** the bytes the current request reads or writes: a format's, or the content */
	private byte[] bytes() {
		EomServer.Key k = server.key();
		Store.Node n = node();
		if (k.kind.equals("FileFormat") && k.name != null) {
			byte[] b = n.formats.get(k.name);
			if (b == null)
				throw new OBJECT_NOT_EXIST();
			return b;
		}
		return n.content;
	}

	private void setBytes(byte[] b) throws ObjectLocked {
		EomServer.Key k = server.key();
		Store.Node n = node();
		checkNotLockedByOther(n);
		if (k.kind.equals("FileFormat") && k.name != null)
			n.formats.put(k.name, b);
		else
			n.content = b;
		touch(n);
	}

	// Entity

	public ObjectInfo get_object_info() {
		return info(node());
	}

	public byte[] get_loid() {
		return Store.loidBytes(node().loid);
	}

	public String get_loid_string() {
		return loidString(node().loid);
	}

	public byte[] get_uuid() {
		return node().uuid;
	}

	public String get_uri(String scheme) throws InvalidURIScheme {
		Store.Node n = node();
		if (scheme.length() == 0)
			return "/" + String.join("/", n.path());
		if (scheme.equals("eom"))
			return "eom:/loids/" + loidString(n.loid);
		if (scheme.equals("eomfs"))
			return "eomfs:/" + String.join("/", n.path());
		throw new InvalidURIScheme();
	}

	public String get_name() {
		return node().name;
	}

	public String get_type_name() {
		return node().type;
	}

	public int get_modification_time() {
		return node().modified;
	}

	public String get_system_attributes() {
		return node().systemAttributes;
	}

	public void set_system_attributes(String attributes) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.systemAttributes = attributes;
		touch(n);
	}

	public String get_attributes() {
		return node().attributes;
	}

	public void set_attributes(String attributes) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.attributes = attributes;
		touch(n);
	}

	public void set_description(String description) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.description = description;
	}

	public void prepare_modification() throws ObjectLocked {
		checkNotLockedByOther(node());
	}

	public void destroy() throws PermissionDenied, ObjectLocked {
		EomServer.Key k = server.key();
		Store.Node n = node();
		if (k.kind.equals("FileFormat")) {
			if (k.name != null)
				n.formats.remove(k.name);
			else
				n.content = new byte[0];
			return;
		}
		if (n == store.root)
			throw new PermissionDenied();
		checkNotLockedByOther(n);
		if (kindOf(n).equals("FileVersion"))
			n.parent.versions.remove(n);
		else if (n.holder != null) {
			unlink_all();
			n.holder.roles.remove(n);
		} else if (n.correlating != null)
			store.correlations.remove(n);
		else if (n.parent != null)
			n.parent.children.remove(n);
		store.nodes.remove(n.loid);
	}

	// _Object

	public void set_name(String name) throws InvalidName, DuplicatedName, ObjectLocked {
		Store.Node n = node();
		if (name.length() == 0 || name.indexOf('/') >= 0)
			throw new InvalidName();
		if (n.parent != null && n.parent.isFolder() && n.parent.child(name) != null && n.parent.child(name) != n)
			throw new DuplicatedName();
		checkNotLockedByOther(n);
		n.name = name;
		touch(n);
	}

	public String get_virtual_attributes() {
		return info(node()).virtual_attributes;
	}

	public String get_usage_tickets(String type) {
		Store.Node n = node();
		StringBuilder sb = new StringBuilder("<tl>");
		for (String t : tickets(n))
			if (type.length() == 0 || t.contains("<tp>" + type + "</tp>"))
				sb.append(t);
		return sb.append("</tl>").toString();
	}

	public void append_usage_ticket(String type, String ticket, int id) throws InvalidTicketData {
		Store.Node n = node();
		if (type.length() == 0)
			throw new InvalidTicketData();
		List<String> l = tickets(n);
		String same = "<t><id>" + id + "</id>";
		if (id > 0)
			l.removeIf(t -> t.startsWith(same));
		else
			for (String t : l)
				id = Math.max(id, Integer.parseInt(t.substring(t.indexOf("<id>") + 4, t.indexOf("</id>"))) + 1);
		id = Math.max(id, 1);
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		l.add("<t><id>" + id + "</id><tp>" + type + "</tp><c>" + user() + "</c><cd>" + df.format(new java.util.Date()) + "</cd>"
			+ ticket.trim() + "</t>");
		n.usageTickets = "<tl>" + String.join("", l) + "</tl>";
	}

	/** the tickets that a ticket list holds, each one <t>...</t> */
	private static List<String> tickets(Store.Node n) {
		List<String> l = new ArrayList<String>();
		String s = n.usageTickets;
		for (int p = s.indexOf("<t>"); p >= 0; p = s.indexOf("<t>", p + 1))
			l.add(s.substring(p, s.indexOf("</t>", p) + 4));
		return l;
	}

	public void lock() throws ObjectLocked, ObjectLockedByMe {
		Store.Node n = node();
		if (n.locker.equals(user()))
			throw new ObjectLockedByMe();
		checkNotLockedByOther(n);
		n.locker = user();
		n.locked = Store.now();
	}

	public void unlock() throws PermissionDenied, ObjectNotLocked {
		Store.Node n = node();
		if (n.locker.length() == 0)
			throw new ObjectNotLocked();
		if (!n.locker.equals(user()))
			throw new PermissionDenied();
		n.locker = "";
		n.locked = 0;
	}

	public Role get_role(String type, String name) throws ObjectNotFound {
		Store.Node r = store.role(node(), type, name, false);
		if (r == null)
			throw new ObjectNotFound();
		return RoleHelper.narrow(ref(r, server.key().session));
	}

	public Role obtain_role(String type, String name) throws ObjectLocked {
		checkNotLockedByOther(node());
		return RoleHelper.narrow(ref(store.role(node(), type, name, true), server.key().session));
	}

	public Role create_role(String type, String name) throws ObjectLocked, DuplicatedName {
		if (store.role(node(), type, name, false) != null)
			throw new DuplicatedName();
		return obtain_role(type, name);
	}

	public void set_status(WorkflowStep step, Any data) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.status = server.keyOf(step).name;
		touch(n);
	}

	// FileSystemObject

	public String[] get_path() {
		return node().path();
	}

	public Folder get_parent() {
		Store.Node n = node();
		return n.parent != null && n != store.root ? FolderHelper.narrow(ref(n.parent, server.key().session)) : null;
	}

	// ReadFormat, WriteFormat

	public int get_format_size() {
		return bytes().length;
	}

	public byte[] read(int pos, int len) {
		byte[] b = bytes();
		pos = Math.min(pos, b.length);
		return Arrays.copyOfRange(b, pos, Math.min(b.length, pos + len));
	}

	public byte[] read_all() {
		return bytes();
	}

	public void set_size(int size) throws ObjectLocked {
		setBytes(Arrays.copyOf(bytes(), size));
	}

	public void write(int pos, byte[] buf) throws ObjectLocked, WriteOutOfBounds {
		byte[] b = bytes();
		if (pos < 0 || pos + buf.length > b.length)
			throw new WriteOutOfBounds();
		b = b.clone();
		System.arraycopy(buf, 0, b, pos, buf.length);
		setBytes(b);
	}

	public void write_all(byte[] buf) throws ObjectLocked {
		setBytes(buf.clone());
	}

	public void set_format_attributes(String attributes) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.formatAttributes = attributes;
	}

	// VersionableContent, FileVersion

	public VersionItem[] history() {
		Store.Node n = node();
		int session = server.key().session;
		VersionItem[] a = new VersionItem[n.versions.size()];
		for (int j = 0; j < a.length; j++)
			a[j] = new VersionItem(VersionHelper.narrow(ref(n.versions.get(j), session)), info(n.versions.get(j)));
		return a;
	}

	public Version get_last_version() throws ObjectNotFound {
		Store.Node n = node();
		if (n.versions.isEmpty())
			throw new ObjectNotFound();
		return VersionHelper.narrow(ref(n.versions.get(n.versions.size() - 1), server.key().session));
	}

	public Version get_last_released_version() throws ObjectNotFound {
		return get_last_version();
	}

	public int get_creation_time() {
		return node().created;
	}

	// File

	public int get_size() {
		return node().content.length;
	}

	public ReadFormat get_format(String name) throws ObjectNotFound {
		Store.Node n = node();
		if (!n.formats.containsKey(name))
			throw new ObjectNotFound();
		return ReadFormatHelper.narrow(server.ref("FileFormat", server.key().session, n.loid, name));
	}

	public ReadFormat get_format_with_alias(String alias) throws ObjectNotFound {
		return get_format(alias);
	}

	public FormatItem[] list_formats() {
		Store.Node n = node();
		int session = server.key().session;
		List<FormatItem> l = new ArrayList<FormatItem>();
		// the content is the format without a name
		l.add(new FormatItem(FormatHelper.narrow(server.ref("FileFormat", session, n.loid, null)), new FormatInfo("", n.content.length)));
		for (java.util.Map.Entry<String, byte[]> e : n.formats.entrySet())
			l.add(new FormatItem(FormatHelper.narrow(server.ref("FileFormat", session, n.loid, e.getKey())),
				new FormatInfo(e.getKey(), e.getValue().length)));
		return l.toArray(new FormatItem[l.size()]);
	}

	public Format create_format(String type) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		if (type.length() > 0)
			n.formats.putIfAbsent(type, new byte[0]);
		return FormatHelper.narrow(server.ref("FileFormat", server.key().session, n.loid, type.length() > 0 ? type : null));
	}

	public void check_out() throws ObjectLocked, ObjectLockedByMe {
		lock();
	}

	public void check_in(String comment, boolean keep_locked) throws PermissionDenied, ObjectNotLocked {
		Store.Node n = node();
		if (n.locker.length() == 0)
			throw new ObjectNotLocked();
		if (!n.locker.equals(user()))
			throw new PermissionDenied();
		Store.Node v = n.snapshot();
		v.description = comment;
		n.versions.add(v);
		if (!keep_locked)
			unlock();
	}

	// Folder

	public FileSystemObject get_object_with_path(String[] path) throws InvalidPath {
		Store.Node n = node();
		for (String s : path)
			if ((n = n.child(s)) == null)
				throw new InvalidPath();
		return FileSystemObjectHelper.narrow(ref(n, server.key().session));
	}

	private Store.Node create(String name, String type) throws InvalidName, DuplicatedName, InvalidForContainer, ObjectLocked {
		Store.Node f = node();
		if (!f.isFolder())
			throw new InvalidForContainer();
		if (name.length() == 0 || name.indexOf('/') >= 0)
			throw new InvalidName();
		if (f.child(name) != null)
			throw new DuplicatedName();
		checkNotLockedByOther(f);
		Store.Node n = store.new Node(store.newLoid(), name, type, f, user());
		n.locker = user();
		n.locked = Store.now();
		return n;
	}

	public Folder create_folder(String name) throws InvalidName, DuplicatedName, InvalidForContainer, ObjectLocked {
		Store.Node n = create(name, "EOM::Folder");
		n.children = new ArrayList<Store.Node>();
		return FolderHelper.narrow(ref(n, server.key().session));
	}

	public File create_file(String name, ObjectType type) throws InvalidName, DuplicatedName, InvalidForContainer, ObjectLocked, InvalidType {
		String t = "EOM::File";
		if (type != null) {
			t = server.keyOf(type).name;
			if (!store.isA(t, "EOM::File"))
				throw new InvalidType();
		}
		return FileHelper.narrow(ref(create(name, t), server.key().session));
	}

	public void list_with_patterns(String[] patterns, boolean folders, boolean files, boolean recursive, int how_many,
			ObjectItemsHolder items, ObjectItemIteratorHolder it) {
		List<Pattern> pl = new ArrayList<Pattern>();
		for (String p : patterns)
			pl.add(Pattern.compile(p.replace(".", "\\.").replace("*", ".*").replace("?", ".")));
		List<Store.Node> found = new ArrayList<Store.Node>();
		collect(node(), pl, folders, files, recursive, found);
		server.admins.items(found, how_many, items, it);
	}

	private void collect(Store.Node f, List<Pattern> pl, boolean folders, boolean files, boolean recursive, List<Store.Node> found) {
		for (Store.Node c : f.children) {
			boolean match = pl.isEmpty();
			for (Pattern p : pl)
				match |= p.matcher(c.name).matches();
			if (match && (c.isFolder() ? folders : files))
				found.add(c);
			if (recursive && c.isFolder())
				collect(c, pl, folders, files, recursive, found);
		}
	}

	/** the objects that the uri names relative to this folder: a path whose last step is a
	 *  pattern, then ?sort=name or ?sort=modified, - before the key for the reverse order */
	public void list_with_uri(String uri, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder it) throws InvalidURI {
		int q = uri.indexOf("?sort=");
		String path = q >= 0 ? uri.substring(0, q) : uri;
		int slash = path.lastIndexOf('/');
		Store.Node f = node();
		for (String seg : path.substring(0, Math.max(slash, 0)).split("/"))
			if (seg.length() > 0 && (f = f.child(seg)) == null)
				throw new InvalidURI();
		if (!f.isFolder())
			throw new InvalidURI();
		List<Store.Node> found = new ArrayList<Store.Node>();
		collect(f, List.of(Pattern.compile(path.substring(slash + 1).replace(".", "\\.").replace("*", ".*").replace("?", "."))),
			true, true, false, found);
		if (q >= 0) {
			String sort = uri.substring(q + 6);
			java.util.Comparator<Store.Node> c = sort.endsWith("modified") ? java.util.Comparator.comparingInt(n -> n.modified)
				: java.util.Comparator.comparing(n -> n.name);
			found.sort(sort.startsWith("-") ? c.reversed() : c);
		}
		server.admins.items(found, how_many, items, it);
	}

	// RelationshipRole

	public void link(RelationshipRole related) throws AlreadyLinked, InvalidLink {
		Store.Node r = node();
		Store.Node other = store.nodes.get(server.keyOf(related).loid);
		if (other == null || other.holder == null || other == r)
			throw new InvalidLink();
		if (r.links.contains(other))
			throw new AlreadyLinked();
		r.links.add(other);
		other.links.add(r);
	}

	public void unlink(RelationshipRole related) throws NotLinked {
		Store.Node r = node();
		Store.Node other = store.nodes.get(server.keyOf(related).loid);
		if (other == null || !r.links.remove(other))
			throw new NotLinked();
		other.links.remove(r);
	}

	public void unlink_all() {
		Store.Node r = node();
		for (Store.Node other : r.links)
			other.links.remove(r);
		r.links.clear();
	}

	// Task

	PrincipalItem principal(String name, int session) {
		Store.Node p = store.users.containsKey(name) ? store.users.get(name) : store.groups.get(name);
		return new PrincipalItem(PrincipalHelper.narrow(ref(p, session)), new PrincipalInfo(p.name, p.systemAttributes));
	}

	public TaskInfo get_task_info() {
		Store.Node n = node();
		return new TaskInfo(list_assigned_to(), n.description, n.completed, n.completedBy, n.dueDate, TaskPriority.TASK_PRIORITY_NORMAL,
			n.creator, TaskStatus.from_int(n.taskStatus));
	}

	public PrincipalItem[] list_assigned_to() {
		List<PrincipalItem> l = new ArrayList<PrincipalItem>();
		for (String a : node().assigned)
			l.add(principal(a, server.key().session));
		return l.toArray(new PrincipalItem[l.size()]);
	}

	public ObjectItem[] list_objects() {
		Store.Node n = node();
		List<ObjectItem> l = new ArrayList<ObjectItem>();
		for (Store.Node o : n.attached)
			if (store.nodes.containsKey(o.loid))
				l.add(item(o, server.key().session));
		return l.toArray(new ObjectItem[l.size()]);
	}

	public void attach(_Object[] objects) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		for (_Object o : objects) {
			Store.Node a = store.nodes.get(server.keyOf(o).loid);
			if (a != null && !n.attached.contains(a))
				n.attached.add(a);
		}
	}

	public void set_task_status(TaskStatus status) throws ObjectLocked {
		Store.Node n = node();
		checkNotLockedByOther(n);
		n.taskStatus = status.value();
		if (status == TaskStatus.TASK_STATUS_COMPLETED) {
			n.completed = Store.now();
			n.completedBy = user();
		}
	}

	// Correlation

	public Role get_correlating_role() {
		return RoleHelper.narrow(ref(node().correlating, server.key().session));
	}

	public Role get_correlated_role() {
		return RoleHelper.narrow(ref(node().correlated, server.key().session));
	}

	// Query: its content is the query string

	public String get_query_string() {
		return new String(node().content, java.nio.charset.StandardCharsets.UTF_8);
	}

	public void set_query_string(String query) throws ObjectLocked {
		setBytes(query.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public void do_query(int how_many, ResultSetItemsHolder items, ResultSetHolder rs) throws RepositoryError {
		server.admins.results(new Search(store, get_query_string()).find(), how_many, items, rs);
	}

	// Shortcut

	public FileSystemObject get_target() throws ObjectNotFound {
		Store.Node n = node();
		if (n.target == null || !store.nodes.containsKey(n.target.loid))
			throw new ObjectNotFound();
		return FileSystemObjectHelper.narrow(ref(n.target, server.key().session));
	}

	// User, Group

	public GroupItem[] list_groups() {
		return list_groups_ex("");
	}

	public GroupItem[] list_groups_ex(String type) {
		List<GroupItem> l = new ArrayList<GroupItem>();
		for (String g : store.memberships.getOrDefault(node().name, List.of())) {
			Store.Node gn = store.groups.get(g);
			if (type.length() == 0 || store.isA(gn.type, type) || gn.systemAttributes.contains(type))
				l.add(new GroupItem(GroupHelper.narrow(ref(gn, server.key().session)), new PrincipalInfo(gn.name, gn.systemAttributes)));
		}
		return l.toArray(new GroupItem[l.size()]);
	}

	public String get_default_team() {
		List<String> l = store.memberships.getOrDefault(node().name, List.of());
		return l.isEmpty() ? "" : l.get(0);
	}

	public Folder get_home() throws ObjectNotFound {
		Store.Node users = store.root.child("Users");
		Store.Node home = users != null ? users.child(node().name) : null;
		if (home == null)
			throw new ObjectNotFound();
		return FolderHelper.narrow(ref(home, server.key().session));
	}

	// ObjectType, Workflow

	public boolean is_a(String type_name) {
		return store.isA(server.key().name, type_name);
	}

	public WorkflowStep get_workflow_step(String name) {
		return WorkflowStepHelper.narrow(server.ref("WorkflowStep", server.key().session, 0, server.key().name + "/" + name));
	}
}
