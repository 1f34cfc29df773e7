// Stand-in for the EOM content repository server, which cannot be had here: a JacORB server on
// loopback that keeps a repository in memory (Store) and answers the operations of stubs/idl that
// the library calls. It runs a name service in the same process, binds the Repository at
// EOM/Repositories/Repository and the event channel (Notifier) at EOM/Notifiers/Channel, and writes
// the IORs of the name service and the repository to OUT_DIR (ns.ior, repository.ior).
//   java eomstub.EomServer DATA_DIR OUT_DIR
// Each object reference carries in its object key the layout of com.evmefen.wa.util.EomObjectId:
// "EOMOBJID", the session id (big-endian int), the 8 byte loid, then a key of its own for objects
// that are not repository objects. One POA a most derived interface answers every key through a
// default servant, so an object answers under any session id.
package eomstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jacorb.naming.NamingContextImpl;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

import EOM.*;

public class EomServer {
	static final byte[] MARKER = "EOMOBJID".getBytes(StandardCharsets.ISO_8859_1);

	/** the decoded object key of the current request */
	static class Key {
		String kind;
		int session;
		long loid;
		String name;
	}

	final ORB orb;
	final Store store = new Store();
	final POA rootPoa;
	final Map<String, POA> poas = new HashMap<String, POA>();
	final Current current;
	final Objects objects = new Objects(this);
	final Admins admins = new Admins(this);
	final Notifier notifier = new Notifier(this);
	org.omg.CORBA.Object nameService, repository;

	public static void main(String[] args) throws Exception {
		EomServer server = start(args[0], args[1]);
		System.out.println("EOM repository stand-in ready: " + Paths.get(args[1], "ns.ior"));
		server.orb.run();
	}

	/** starts the server, the data read from dataDir, the IOR files written to outDir */
	public static EomServer start(String dataDir, String outDir) throws Exception {
		return new EomServer(Paths.get(dataDir), Paths.get(outDir));
	}

	public void shutdown() {
		orb.shutdown(true);
		orb.destroy();
	}

	EomServer(Path dataDir, Path outDir) throws Exception {
		store.load(dataDir);
		Properties props = new Properties();
		props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		props.setProperty("OAIAddr", "127.0.0.1");
		props.setProperty("jacorb.log.default.verbosity", "0");
		orb = ORB.init(new String[0], props);
		rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		current = CurrentHelper.narrow(orb.resolve_initial_references("POACurrent"));
		rootPoa.the_POAManager().activate();

		poa("Repository", new RepositoryPOATie(admins));
		poa("Session", new SessionPOATie(admins));
		poa("RepositoryAdmin", new RepositoryAdminPOATie(admins));
		poa("FileSystemAdmin", new FileSystemAdminPOATie(admins));
		poa("ObjectTypeAdmin", new ObjectTypeAdminPOATie(admins));
		poa("ObjectAdmin", new ObjectAdminPOATie(admins));
		poa("WorkflowAdmin", new WorkflowAdminPOATie(admins));
		poa("UserAdmin", new UserAdminPOATie(admins));
		poa("Factory", new FactoryPOATie(admins));
		poa("RelationshipAdmin", new RelationshipAdminPOATie(admins));
		poa("LinkAdmin", new LinkAdminPOATie(admins));
		poa("TaskAdmin", new TaskAdminPOATie(admins));
		poa("CorrelationItemIterator", new CorrelationItemIteratorPOATie(admins));
		poa("CorrelationExItemIterator", new CorrelationExItemIteratorPOATie(admins));
		poa("TaskItemIterator", new TaskItemIteratorPOATie(admins));
		poa("SearchEngineAdmin", new SearchEngineAdminPOATie(admins));
		poa("ResultSet", new ResultSetPOATie(admins));
		poa("ObjectItemIterator", new ObjectItemIteratorPOATie(admins));
		poa("ObjectRoleItemIterator", new ObjectRoleItemIteratorPOATie(admins));
		poa("ObjectRoleExItemIterator", new ObjectRoleExItemIteratorPOATie(admins));
		poa("File", new FilePOATie(objects));
		poa("Folder", new FolderPOATie(objects));
		poa("Bundle", new BundlePOATie(objects));
		poa("Shortcut", new ShortcutPOATie(objects));
		poa("User", new UserPOATie(objects));
		poa("Group", new GroupPOATie(objects));
		poa("FileVersion", new FileVersionPOATie(objects));
		poa("FileFormat", new FileFormatPOATie(objects));
		poa("ObjectType", new ObjectTypePOATie(objects));
		poa("Workflow", new WorkflowPOATie(objects));
		poa("WorkflowStep", new WorkflowStepPOATie(objects));
		poa("FormatRole", new FormatRolePOATie(objects));
		poa("FormatLinkRole", new FormatLinkRolePOATie(objects));
		poa("Task", new TaskPOATie(objects));
		poa("Correlation", new CorrelationPOATie(objects));
		poa("Query", new QueryPOATie(objects));
		poa("EventAdmin", new EventAdminPOATie(admins));

		NamingContextImpl.init(orb, rootPoa);
		NamingContextExt ns = context(null, null);
		nameService = ns;
		repository = ref("Repository", 0, 0, null);
		NamingContextExt eom = context(ns, "EOM");
		context(eom, "Repositories").bind(ns.to_name("Repository"), repository);
		context(eom, "Notifiers").bind(ns.to_name("Channel"), rootPoa.servant_to_reference(notifier));

		Files.createDirectories(outDir);
		Files.writeString(outDir.resolve("ns.ior"), orb.object_to_string(nameService));
		Files.writeString(outDir.resolve("repository.ior"), orb.object_to_string(repository));
	}

	/** a naming context of the name service, bound in parent under name */
	private NamingContextExt context(NamingContextExt parent, String name) throws Exception {
		NamingContextImpl nc = new NamingContextImpl();
		nc.configure(((org.jacorb.orb.ORB)orb).getConfiguration());
		java.lang.reflect.Method init = NamingContextImpl.class.getDeclaredMethod("init", POA.class);
		init.setAccessible(true);
		init.invoke(nc, rootPoa);
		NamingContextExt ref = NamingContextExtHelper.narrow(rootPoa.servant_to_reference(nc));
		if (parent != null)
			parent.bind_context(parent.to_name(name), ref);
		return ref;
	}

	private void poa(String kind, Servant servant) throws Exception {
		POA p = rootPoa.create_POA(kind, rootPoa.the_POAManager(), new org.omg.CORBA.Policy[] {
			rootPoa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
			rootPoa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
			rootPoa.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT) });
		p.set_servant(servant);
		poas.put(kind, p);
	}

	/** a reference to the object of that kind, loid and name, handed to a session */
	org.omg.CORBA.Object ref(String kind, int session, long loid, String name) {
		byte[] n = name != null ? name.getBytes(StandardCharsets.UTF_8) : new byte[0];
		byte[] oid = Arrays.copyOf(MARKER, 20 + n.length);
		for (int j = 0; j < 4; j++)
			oid[8 + j] = (byte)(session >>> (24 - 8 * j));
		System.arraycopy(Store.loidBytes(loid), 0, oid, 12, 8);
		System.arraycopy(n, 0, oid, 20, n.length);
		try {
			return poas.get(kind).create_reference_with_id(oid, "IDL:EOM/" + kind + ":1.0");
		} catch (Exception ex) {
			throw new org.omg.CORBA.INTERNAL(ex.toString());
		}
	}

	/** the key of the object the current request is for */
	Key key() {
		try {
			Key k = key(current.get_object_id(), 0);
			k.kind = current.get_POA().the_name();
			return k;
		} catch (Exception ex) {
			throw new org.omg.CORBA.INTERNAL(ex.toString());
		}
	}

	/** the key of a reference that this server made */
	Key keyOf(org.omg.CORBA.Object o) {
		byte[] okey = ((org.jacorb.orb.Delegate)((org.omg.CORBA.portable.ObjectImpl)o)._get_delegate()).getObjectKey();
		Key k = key(okey, com.evmefen.wa.util.EomObjectId.index(okey, 0, okey.length));
		if (k.name != null)
			k.name = k.name.replace("&%", "/").replace("&&", "&");
		return k;
	}

	private static Key key(byte[] oid, int p) {
		try {
			oid = Arrays.copyOfRange(oid, p, oid.length);
			Key k = new Key();
			k.session = (oid[8] & 0xff) << 24 | (oid[9] & 0xff) << 16 | (oid[10] & 0xff) << 8 | (oid[11] & 0xff);
			k.loid = Store.loidOf(oid, 12);
			if (oid.length > 20)
				k.name = new String(oid, 20, oid.length - 20, StandardCharsets.UTF_8);
			return k;
		} catch (Exception ex) {
			throw new org.omg.CORBA.INTERNAL(ex.toString());
		}
	}
}
