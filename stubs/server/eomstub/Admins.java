// Stand-in for the EOM content repository server, which cannot be had here: the repository, its
// sessions and the admin objects that a session resolves, one default servant for them all.
package eomstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;

import EOM.*;
import EOM.RepositoryPackage.InvalidLogin;

class Admins implements RepositoryOperations, SessionOperations, RepositoryAdminOperations, FileSystemAdminOperations,
		ObjectTypeAdminOperations, ObjectAdminOperations, WorkflowAdminOperations, UserAdminOperations, FactoryOperations,
		RelationshipAdminOperations, LinkAdminOperations, TaskAdminOperations, ObjectItemIteratorOperations,
		ObjectRoleItemIteratorOperations, ObjectRoleExItemIteratorOperations, CorrelationItemIteratorOperations,
		CorrelationExItemIteratorOperations, TaskItemIteratorOperations, SearchEngineAdminOperations, ResultSetOperations, EventAdminOperations {
	static final List<String> ADMINS = List.of("Repository", "RepositoryAdmin", "FileSystemAdmin", "ObjectTypeAdmin",
		"ObjectAdmin", "WorkflowAdmin", "UserAdmin", "Factory", "RelationshipAdmin", "LinkAdmin", "TaskAdmin", "SearchEngineAdmin", "EventAdmin");
	static final String QUERY_FACTORY = "SearchEngine::QueryFactory";

	final EomServer server;
	final Store store;
	private final Map<String, List<Object>> iterators = new HashMap<String, List<Object>>();
	private int lastIterator;

	Admins(EomServer server) {
		this.server = server;
		this.store = server.store;
	}

	private int session() {
		return server.key().session;
	}

	private String user() {
		return store.sessions.getOrDefault(session(), "system");
	}

	/** how many of the list go in the first batch: all of them when how_many is not above 0 */
	private static int first(List<?> l, int how_many) {
		return how_many > 0 ? Math.min(how_many, l.size()) : l.size();
	}

	/** an iterator of that kind over the items after the first batch, or null when there are none */
	private synchronized org.omg.CORBA.Object rest(String kind, List<?> l, int first) {
		if (first >= l.size())
			return null;
		String id = Integer.toString(++lastIterator);
		iterators.put(id, new ArrayList<Object>(l.subList(first, l.size())));
		return server.ref(kind, session(), 0, id);
	}

	/** the next how_many items of the current iterator, or from the current position of a result set */
	private synchronized <T> T[] next(int how_many, T[] a) {
		String id = server.key().name;
		List<Object> l = iterators.getOrDefault(id, new ArrayList<Object>());
		List<Object> cursor = iterators.get(id + "#");
		if (cursor != null) {
			int from = Math.min((Integer)cursor.get(0), l.size()), to = Math.min(from + how_many, l.size());
			cursor.set(0, to);
			return l.subList(from, to).toArray(a);
		}
		int n = Math.min(how_many, l.size());
		T[] r = l.subList(0, n).toArray(a);
		l.subList(0, n).clear();
		return r;
	}

	private synchronized boolean more() {
		String id = server.key().name;
		List<Object> cursor = iterators.get(id + "#");
		if (cursor != null)
			return (Integer)cursor.get(0) < iterators.getOrDefault(id, List.of()).size();
		return !iterators.getOrDefault(id, List.of()).isEmpty();
	}

	void items(List<Store.Node> nodes, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder it) {
		int session = session();
		List<ObjectItem> l = new ArrayList<ObjectItem>();
		for (Store.Node n : nodes)
			l.add(server.objects.item(n, session));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new ObjectItem[first]);
		it.value = ObjectItemIteratorHelper.narrow(rest("ObjectItemIterator", l, first));
	}

	/** the object that a uri names: eom:/loids/L, eom:/uuids/U, eom:///path or eomfs:/path */
	Store.Node resolveUri(String uri) throws InvalidURI, ObjectNotFound {
		Store.Node n;
		int q = uri.indexOf('?');
		String u = q >= 0 ? uri.substring(0, q) : uri;
		if (u.startsWith("eom:/loids/")) {
			byte[] b = com.evmefen.wa.util.EomDb.deserialiseLoid(u.substring(11));
			if (b == null)
				throw new InvalidURI();
			n = store.nodes.get(Store.loidOf(b, 0));
		} else if (u.startsWith("eom:/uuids/")) {
			// a uuid that names no object is an uri that resolves to nothing: InvalidURI, as the library expects
			if ((n = store.findByUuid(com.evmefen.wa.util.EomDb.deserialiseUuid(u.substring(11)))) == null)
				throw new InvalidURI();
		} else if (u.startsWith("eom:///") || u.startsWith("eomfs:/") || u.startsWith("/")) {
			n = store.root;
			for (String s : u.substring(u.indexOf(":/") + 2).split("/"))
				if (s.length() > 0 && n != null)
					n = n.child(com.evmefen.wa.util.URI.decodeURL(s));
		} else
			throw new InvalidURI();
		if (n == null)
			throw new ObjectNotFound();
		return n;
	}

	// Repository

	public Session login(String user, String password, String application_key, org.omg.CORBA.Object client) throws InvalidLogin {
		if (!password.equals(store.passwords.get(user)))
			throw new InvalidLogin();
		return SessionHelper.narrow(server.ref("Session", store.newSession(user), 0, null));
	}

	public ApplicationVersion get_version() {
		return new ApplicationVersion(6, 0, 0, 0, 1);
	}

	public String get_property(String name) {
		return store.properties.getOrDefault(name, "");
	}

	public void ping() {
	}

	// EventAdmin

	public void fire_event(_Object obj, String name) throws RepositoryError {
		Store.Node n = store.nodes.get(server.keyOf(obj).loid);
		if (n == null)
			throw new RepositoryError(1, "no such object");
		server.notifier.fire(n, name, session());
	}

	// Session

	public _Object resolve_initial_references(String name) throws ObjectNotFound {
		if (name.equals(QUERY_FACTORY))
			return _ObjectHelper.unchecked_narrow(server.ref("Factory", session(), 0, name));
		if (!ADMINS.contains(name))
			throw new ObjectNotFound();
		return _ObjectHelper.unchecked_narrow(server.ref(name, session(), 0, null));
	}

	public User myself() {
		return UserHelper.narrow(server.objects.ref(store.users.get(user()), session()));
	}

	public Session copy() {
		return SessionHelper.narrow(server.ref("Session", store.newSession(user()), 0, null));
	}

	public void set_client_info(String computer, String application) {
	}

	public void set_message(String message) {
	}

	public void set_xml_data(String name, String data) throws PermissionDenied {
		if (name.equals("set_user")) {
			String u = com.evmefen.wa.util.Utf8.utf8ToUnicode(data);
			if (!store.users.containsKey(u))
				throw new PermissionDenied();
			store.sessions.put(session(), u);
		}
	}

	public void begin_transaction() {
		store.begin(session());
	}

	public void commit_transaction() {
		store.commit(session());
	}

	public void rollback_transaction() {
		store.rollback(session());
	}

	public void here_i_am() {
		if (!store.sessions.containsKey(session()))
			throw new org.omg.CORBA.OBJECT_NOT_EXIST();
	}

	/** ends a session, an iterator or a result set */
	public synchronized void destroy() {
		EomServer.Key k = server.key();
		if (k.kind.equals("Session"))
			store.sessions.remove(k.session);
		else {
			iterators.remove(k.name);
			iterators.remove(k.name + "#");
		}
	}

	// iterators

	public boolean next_n(int how_many, ObjectItemsHolder items) {
		items.value = next(how_many, new ObjectItem[0]);
		return more();
	}

	public boolean next_n(int how_many, ObjectRoleItemsHolder items) {
		items.value = next(how_many, new ObjectRoleItem[0]);
		return more();
	}

	public boolean next_n(int how_many, ObjectRoleExItemsHolder items) {
		items.value = next(how_many, new ObjectRoleExItem[0]);
		return more();
	}

	public boolean next_n(int how_many, CorrelationItemsHolder items) {
		items.value = next(how_many, new CorrelationItem[0]);
		return more();
	}

	public boolean next_n(int how_many, CorrelationExItemsHolder items) {
		items.value = next(how_many, new CorrelationExItem[0]);
		return more();
	}

	public boolean next_n(int how_many, TaskItemsHolder items) {
		items.value = next(how_many, new TaskItem[0]);
		return more();
	}

	// search engine: a result set is an iterator whose first item is its current position

	/** how_many of the found objects in items, all of them in a result set that follows them */
	synchronized void results(List<Store.Node> found, int how_many, ResultSetItemsHolder items, ResultSetHolder rs) {
		List<Object> l = new ArrayList<Object>();
		for (Store.Node n : found)
			l.add(new ResultSetItem(_ObjectHelper.narrow(server.objects.ref(n, session())), server.objects.info(n), n.path()));
		int first = how_many > 0 ? Math.min(how_many, l.size()) : 0;
		items.value = l.subList(0, first).toArray(new ResultSetItem[first]);
		String id = Integer.toString(++lastIterator);
		iterators.put(id, l);
		iterators.put(id + "#", new ArrayList<Object>(List.of(first)));
		rs.value = ResultSetHelper.narrow(server.ref("ResultSet", session(), 0, id));
	}

	public void find(String query, int how_many, ResultSetItemsHolder items, ResultSetHolder rs) throws RepositoryError {
		results(new Search(store, query).find(), how_many, items, rs);
	}

	public synchronized int get_size() {
		return iterators.getOrDefault(server.key().name, List.of()).size();
	}

	public synchronized boolean next_n(int how_many, ResultSetItemsHolder items) {
		items.value = next(how_many, new ResultSetItem[0]);
		return more();
	}

	public synchronized void set_current(int position) {
		iterators.put(server.key().name + "#", new ArrayList<Object>(List.of(position)));
	}

	// LinkAdmin: correlations

	private Store.Node correlation(_Object source, String source_name, _Object target, String target_name) {
		long s = server.keyOf(source).loid, t = server.keyOf(target).loid;
		for (Store.Node c : store.correlations)
			if (c.correlating.holder.loid == s && c.correlating.name.equals(source_name)
					&& c.correlated.holder.loid == t && c.correlated.name.equals(target_name))
				return c;
		return null;
	}

	public Correlation correlate(_Object source, String source_name, _Object target, String target_name) throws AlreadyLinked, InvalidLink {
		Store.Node s = store.nodes.get(server.keyOf(source).loid), t = store.nodes.get(server.keyOf(target).loid);
		if (s == null || t == null || s == t)
			throw new InvalidLink();
		if (correlation(source, source_name, target, target_name) != null)
			throw new AlreadyLinked();
		Store.Node c = store.new Node(store.newLoid(), source_name, "EOM::Correlation", null, user());
		c.correlating = store.role(s, "EOM::Correlating", source_name, true);
		c.correlated = store.role(t, "EOM::Correlated", target_name, true);
		store.correlations.add(c);
		return CorrelationHelper.narrow(server.objects.ref(c, session()));
	}

	public void uncorrelate(_Object source, String source_name, _Object target, String target_name) throws NotLinked {
		Store.Node c = correlation(source, source_name, target, target_name);
		if (c == null)
			throw new NotLinked();
		store.correlations.remove(c);
		store.nodes.remove(c.loid);
	}

	/** obj's correlations of that name ("*" for any), obj correlating or correlated; each with the other end */
	private List<Object[]> correlations(_Object obj, String name, boolean correlating) {
		long loid = server.keyOf(obj).loid;
		int session = session();
		List<Object[]> l = new ArrayList<Object[]>();
		for (Store.Node c : store.correlations) {
			Store.Node mine = correlating ? c.correlating : c.correlated, other = correlating ? c.correlated : c.correlating;
			if (mine.holder.loid == loid && (name.equals("*") || mine.name.equals(name)))
				l.add(new Object[] { CorrelationHelper.narrow(server.objects.ref(c, session)), server.objects.info(c),
					new ObjectRoleExItem(roleItem(other), server.objects.item(other.holder, session), roleItem(mine)),
					other.holder.path() });
		}
		return l;
	}

	private void correlationItems(List<Object[]> found, int how_many, CorrelationItemsHolder items, CorrelationItemIteratorHolder it) {
		List<CorrelationItem> l = new ArrayList<CorrelationItem>();
		for (Object[] c : found)
			l.add(new CorrelationItem((Correlation)c[0], (ObjectInfo)c[1], (ObjectRoleExItem)c[2], (String[])c[3]));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new CorrelationItem[first]);
		it.value = CorrelationItemIteratorHelper.narrow(rest("CorrelationItemIterator", l, first));
	}

	private void correlationExItems(List<Object[]> found, int how_many, CorrelationExItemsHolder items, CorrelationExItemIteratorHolder it) {
		List<CorrelationExItem> l = new ArrayList<CorrelationExItem>();
		for (Object[] c : found)
			l.add(new CorrelationExItem((Correlation)c[0], (ObjectInfo)c[1], (ObjectRoleExItem)c[2], (String[])c[3]));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new CorrelationExItem[first]);
		it.value = CorrelationExItemIteratorHelper.narrow(rest("CorrelationExItemIterator", l, first));
	}

	public void list_correlated_objects(_Object obj, String name, int how_many, CorrelationItemsHolder items, CorrelationItemIteratorHolder it) {
		correlationItems(correlations(obj, name, true), how_many, items, it);
	}

	public void list_correlated_objects_ex(_Object obj, String name, int how_many, CorrelationExItemsHolder items, CorrelationExItemIteratorHolder it) {
		correlationExItems(correlations(obj, name, true), how_many, items, it);
	}

	public void list_correlating_objects(_Object obj, String name, int how_many, CorrelationItemsHolder items, CorrelationItemIteratorHolder it) {
		correlationItems(correlations(obj, name, false), how_many, items, it);
	}

	public void list_correlating_objects_ex(_Object obj, String name, int how_many, CorrelationExItemsHolder items, CorrelationExItemIteratorHolder it) {
		correlationExItems(correlations(obj, name, false), how_many, items, it);
	}

	// TaskAdmin

	public void list_object_tasks(_Object obj, int how_many, TaskItemsHolder items, TaskItemIteratorHolder it) {
		Store.Node o = store.nodes.get(server.keyOf(obj).loid);
		List<TaskItem> l = new ArrayList<TaskItem>();
		for (Store.Node t : store.nodes.values())
			if (t.attached.contains(o))
				l.add(new TaskItem(TaskHelper.narrow(server.objects.ref(t, session())), server.objects.info(t)));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new TaskItem[first]);
		it.value = TaskItemIteratorHelper.narrow(rest("TaskItemIterator", l, first));
	}

	// RelationshipAdmin

	private RoleItem roleItem(Store.Node r) {
		return new RoleItem(RoleHelper.narrow(server.objects.ref(r, session())), r.name, r.type);
	}

	/** obj's relationship roles of that type and name ("*" for any), each with a role it is linked to */
	private List<Store.Node[]> relationships(_Object obj, String role_type, String role_name) {
		List<Store.Node[]> l = new ArrayList<Store.Node[]>();
		Store.Node n = store.nodes.get(server.keyOf(obj).loid);
		if (n != null)
			for (Store.Node r : n.roles)
				if (r.type.equals(role_type) && (role_name.equals("*") || r.name.equals(role_name)))
					for (Store.Node other : r.links)
						l.add(new Store.Node[] { r, other });
		return l;
	}

	public void list(_Object obj, String role_type, String role_name, int how_many, ObjectRoleItemsHolder items, ObjectRoleItemIteratorHolder it) {
		List<ObjectRoleItem> l = new ArrayList<ObjectRoleItem>();
		for (Store.Node[] rel : relationships(obj, role_type, role_name))
			l.add(new ObjectRoleItem(roleItem(rel[1]), server.objects.item(rel[1].holder, session())));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new ObjectRoleItem[first]);
		it.value = ObjectRoleItemIteratorHelper.narrow(rest("ObjectRoleItemIterator", l, first));
	}

	public void list_ex(_Object obj, String role_type, String role_name, int how_many, ObjectRoleExItemsHolder items, ObjectRoleExItemIteratorHolder it) {
		List<ObjectRoleExItem> l = new ArrayList<ObjectRoleExItem>();
		for (Store.Node[] rel : relationships(obj, role_type, role_name))
			l.add(new ObjectRoleExItem(roleItem(rel[1]), server.objects.item(rel[1].holder, session()), roleItem(rel[0])));
		int first = first(l, how_many);
		items.value = l.subList(0, first).toArray(new ObjectRoleExItem[first]);
		it.value = ObjectRoleExItemIteratorHelper.narrow(rest("ObjectRoleExItemIterator", l, first));
	}

	public void list_objects(_Object obj, String role_type, String role_name, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder it) {
		List<Store.Node> l = new ArrayList<Store.Node>();
		for (Store.Node[] rel : relationships(obj, role_type, role_name))
			l.add(rel[1].holder);
		items(l, how_many, items, it);
	}

	// RepositoryAdmin

	public String get_repository_name() {
		return store.properties.get("System/RepositoryId");
	}

	public String get_base_uri() {
		return "eom:/";
	}

	public String get_configuration_uri() {
		return "/SysConfig/siteConfig.cfg";
	}

	public Entity get_entity_with_uri(String uri) throws ObjectNotFound, InvalidURI {
		return EntityHelper.unchecked_narrow(server.objects.ref(resolveUri(uri), session()));
	}

	public Entity[] get_entities_with_uri(String uri) throws InvalidURI {
		if (!uri.startsWith("eom:/suids/"))
			throw new InvalidURI();
		byte[] suid = com.evmefen.wa.util.EomDb.deserialiseUuid(uri.substring(11));
		List<Entity> l = new ArrayList<Entity>();
		for (Store.Node n : store.nodes.values())
			if (Arrays.equals(n.suid, suid))
				l.add(EntityHelper.unchecked_narrow(server.objects.ref(n, session())));
		return l.toArray(new Entity[l.size()]);
	}

	public ObjectItem[] get_objects_with_loids(byte[][] loids) {
		ObjectItem[] a = new ObjectItem[loids.length];
		for (int j = 0; j < a.length; j++) {
			Store.Node n = store.nodes.get(Store.loidOf(loids[j], 0));
			a[j] = n != null ? server.objects.item(n, session()) : new ObjectItem(null, new ObjectInfo("", "",
				new PersistentState(new byte[0], new byte[0], new byte[0], 0), new StatusInfo("", ""), "", "", "", "", "", 0, 0, 0, 0, "", "", "", ""));
		}
		return a;
	}

	// FileSystemAdmin

	public Folder get_root() {
		return FolderHelper.narrow(server.objects.ref(store.root, session()));
	}

	public Folder get_special_folder(String name) throws ObjectNotFound {
		Store.Node n = store.root.child(name);
		if (n == null || !n.isFolder())
			throw new ObjectNotFound();
		return FolderHelper.narrow(server.objects.ref(n, session()));
	}

	public FileSystemObject get_object_with_uri(String uri) throws ObjectNotFound, InvalidURI {
		return FileSystemObjectHelper.unchecked_narrow(server.objects.ref(resolveUri(uri), session()));
	}

	public void get_objects_with_uri(String uri, int how_many, ObjectItemsHolder items, ObjectItemIteratorHolder it) throws InvalidURI {
		if (!uri.startsWith("eom:/suids/"))
			throw new InvalidURI();
		byte[] suid = com.evmefen.wa.util.EomDb.deserialiseUuid(uri.substring(11));
		List<Store.Node> l = new ArrayList<Store.Node>();
		for (Store.Node n : store.nodes.values())
			if (Arrays.equals(n.suid, suid))
				l.add(n);
		items(l, how_many, items, it);
	}

	/** the object at the uri's path, made with the folders before it when absent (?type=T) */
	public FileSystemObject obtain_object_with_uri(String uri) throws InvalidURI {
		int q = uri.indexOf("?type=");
		if (!(uri.startsWith("eom:///") || uri.startsWith("eomfs:/") || uri.startsWith("/")))
			throw new InvalidURI();
		String type = q >= 0 ? uri.substring(q + 6) : "EOM::File";
		String path = (q >= 0 ? uri.substring(0, q) : uri).replaceFirst("^eom(fs)?:/+", "/");
		Store.Node n = store.root;
		String[] segs = path.split("/");
		for (int j = 0; j < segs.length; j++) {
			if (segs[j].length() == 0)
				continue;
			Store.Node c = n.child(segs[j]);
			if (c == null) {
				boolean last = j == segs.length - 1;
				c = store.new Node(store.newLoid(), segs[j], last ? type : "EOM::Folder", n, user());
				if (!last || store.isA(type, "EOM::Folder"))
					c.children = new ArrayList<Store.Node>();
			}
			n = c;
		}
		return FileSystemObjectHelper.unchecked_narrow(server.objects.ref(n, session()));
	}

	/** the object at the uri's path (?type=T), made in a folder that exists, locked by its creator */
	public FileSystemObject create_object_with_uri(String uri) throws InvalidURI {
		int q = uri.indexOf('?');
		String path = (q >= 0 ? uri.substring(0, q) : uri).replaceFirst("^eom(fs)?:/+", "/");
		String type = "EOM::File";
		if (q >= 0)
			for (String param : uri.substring(q + 1).split("&"))
				if (param.startsWith("type="))
					type = param.substring(5);
		int slash = path.lastIndexOf('/');
		Store.Node f = store.root;
		for (String seg : path.substring(0, Math.max(slash, 0)).split("/"))
			if (seg.length() > 0 && (f = f.child(seg)) == null)
				throw new InvalidURI();
		String name = path.substring(slash + 1);
		if (!f.isFolder() || name.length() == 0)
			throw new InvalidURI();
		Store.Node n = f.child(name);
		if (n == null) {
			n = store.new Node(store.newLoid(), name, type, f, user());
			n.locker = user();
			n.locked = Store.now();
		}
		return FileSystemObjectHelper.unchecked_narrow(server.objects.ref(n, session()));
	}

	public ContentItem[] read_contents(ReadFormat[] formats) {
		ContentItem[] a = new ContentItem[formats.length];
		for (int j = 0; j < a.length; j++) {
			EomServer.Key k = server.keyOf(formats[j]);
			Store.Node n = store.nodes.get(k.loid);
			byte[] b = n == null ? new byte[0] : k.name != null && n.formats.containsKey(k.name) ? n.formats.get(k.name) : n.content;
			a[j] = new ContentItem(b);
		}
		return a;
	}

	// ObjectTypeAdmin, ObjectAdmin, WorkflowAdmin

	public ObjectType get_object_type(String type_name) throws TypeNotFound {
		if (!store.supertypes.containsKey(type_name) && !store.supertypes.containsValue(type_name))
			throw new TypeNotFound();
		return ObjectTypeHelper.narrow(server.ref("ObjectType", session(), 0, type_name));
	}

	public _Object transform(_Object obj, String type_name) throws TypeNotFound {
		Store.Node n = store.nodes.get(server.keyOf(obj).loid);
		if (!store.supertypes.containsKey(type_name))
			throw new TypeNotFound();
		n.type = type_name;
		return _ObjectHelper.narrow(server.objects.ref(n, session()));
	}

	public void set_status_name(_Object obj, String status) {
		store.nodes.get(server.keyOf(obj).loid).status = status;
	}

	public Workflow get_workflow(String name) {
		return WorkflowHelper.narrow(server.ref("Workflow", session(), 0, name));
	}

	// UserAdmin

	public Group get_group(String name) throws ObjectNotFound {
		Store.Node g = store.groups.get(name);
		if (g == null)
			throw new ObjectNotFound();
		return GroupHelper.narrow(server.objects.ref(g, session()));
	}

	public Principal get_principal(String name) throws ObjectNotFound {
		Store.Node p = store.users.containsKey(name) ? store.users.get(name) : store.groups.get(name);
		if (p == null)
			throw new ObjectNotFound();
		return PrincipalHelper.narrow(server.objects.ref(p, session()));
	}

	// Factory

	/** a file of that type outside the folders, as the FileInfoInput in info describes it; from the
	 *  query factory a query in the QueryInfoInput's folder, or outside the folders when temporary */
	public _Object create(String type_name, String name, Any info) throws TypeNotFound {
		if (!type_name.equals("EOM::File") && !store.supertypes.containsKey(type_name))
			throw new TypeNotFound();
		Store.Node n;
		if (QUERY_FACTORY.equals(server.key().name)) {
			QueryInfoInput qi = QueryInfoInputHelper.extract(info);
			Store.Node parent = qi.parent != null && !qi.temporary ? store.nodes.get(server.keyOf(qi.parent).loid) : null;
			n = store.new Node(store.newLoid(), name, type_name, parent, user());
			n.content = qi.query_string.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} else {
			FileInfoInput fin = FileInfoInputHelper.extract(info);
			n = store.new Node(store.newLoid(), name, type_name, null, user());
			n.content = fin.content;
			n.attributes = fin.attributes;
			n.systemAttributes = fin.system_attributes;
			if (fin.checked_out) {
				n.locker = user();
				n.locked = Store.now();
			}
		}
		return _ObjectHelper.narrow(server.objects.ref(n, session()));
	}
}
