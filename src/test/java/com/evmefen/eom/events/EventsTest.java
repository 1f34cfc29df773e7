/*
 * Tests EventsManager against the repository's event channel. Handlers are registered for one
 * object, for a domain or event name, or for everything, and they receive the ext_event pushes and
 * the internal lifecycle events that go with them. Recorder collects both kinds in blocking
 * queues. The tests fire events through the EventAdmin resolved from the database and wait up to
 * ten seconds for each one. Further tests cover pull mode, an older notifier version set by a
 * system property, a channel name bound only after start, mail messages, and the socket protocol
 * between EventsAppletServer and PushPullBuffer. Each test keeps its manager in em, and stop shuts
 * it down.
 */
package com.evmefen.eom.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CosNaming.NamingContextExt;

import com.evmefen.RepositoryTestBase;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.OrbHelper;

import EMEC.event;
import EMEC.ext_event;
import EOM.EventAdmin;
import EOM.EventAdminHelper;
import EOM._Object;

public class EventsTest extends RepositoryTestBase {
	static final String CHANNEL = "EOM/Notifiers/Channel";

	/** records what reaches it */
	static class Recorder implements ExtendedEventHandler {
		/**
		 * Fed by handle with pushed events; internal is fed by handleInternalEvent with lifecycle
		 * events.
		 */
		final BlockingQueue<ext_event> events = new LinkedBlockingQueue<ext_event>();
		final BlockingQueue<InternalEvent> internal = new LinkedBlockingQueue<InternalEvent>();

		public void handle(ext_event event) {
			events.add(event);
		}

		public void handleInternalEvent(InternalEvent e) {
			internal.add(e);
		}

		ext_event next() throws InterruptedException {
			// Returns null after 10 seconds with nothing queued, so a lost event fails the
			// assertion instead of hanging the test.
			return events.poll(10, TimeUnit.SECONDS);
		}

		InternalEvent internal(int type) throws InterruptedException {
			// Events of other types are taken off the queue and dropped, so later calls cannot see
			// them. Each poll waits up to 10 seconds, so null means 10 seconds passed with no
			// internal event at all.
			for (InternalEvent e; (e = internal.poll(10, TimeUnit.SECONDS)) != null; )
				if (e.getEventType() == type)
					return e;
			return null;
		}
	}

	EomDb db;
	EventAdmin eva;
	_Object match, preview;
	EventsManager em;

	/**
	 * Runs before each test, giving it a fresh login, the EventAdmin and the two sample objects.
	 */
	@BeforeEach
	void objects() throws Exception {
		db = login("bob", "pw2");
		eva = EventAdminHelper.narrow(db.resolve("EventAdmin"));
		match = db.getFileSystemObjectByPath("/Daily/Sport/match.xml");
		preview = db.getFileSystemObjectByPath("/Daily/Sport/preview.xml");
	}

	@AfterEach
	void stop() {
		// Clears the version set by olderNotifierPushesPlainEvents, so that version does not reach
		// later tests.
		System.clearProperty("eomstub.emec.version");
		if (em != null)
			em.shutdown();
	}

	String hex(_Object o) throws Exception {
		// The hex database loid taken from the object's IOR. This is the form that events carry in
		// items and that registration completion reports.
		return new IOR(o, db.getOrb()).getEomObjectId().getDbLoidHex();
	}

	@Test
	public void pushReachesTheObjectsHandlersOnly() throws Exception {
		em = new EventsManager(new OrbHelper(nameServiceIor), CHANNEL);
		assertTrue(em.isConnected());
		Recorder h = new Recorder(), all = new Recorder();
		// The test waits for ET_REGISTER_COMPLETE, which names the registered object, before it
		// fires anything, so the registration is in place when the events arrive.
		em.registerHandler(h, "eom", match);
		assertEquals(hex(match), h.internal(InternalEvent.ET_REGISTER_COMPLETE).getDbLoidHex());
		// The preview event must not reach h. The first event h gets is the one for match, with
		// "eom.changed" split into domain eom and event name changed.
		eva.fire_event(preview, "eom.touched");
		eva.fire_event(match, "eom.changed");
		ext_event e = h.next();
		assertEquals("changed", e.event_name);
		assertArrayEquals(new String[] { hex(match) }, e.items);
		assertEquals(1, e.containers.length);

		em.deregisterHandler(h, "eom", match);
		assertNotNull(h.internal(InternalEvent.ET_DEREGISTER_COMPLETE));
		em.registerHandlerForAll(all);
		assertNotNull(all.internal(InternalEvent.ET_REGISTER_COMPLETE));
		// The probe comes back to the for-all handler as a _boomerang event, followed by the
		// internal ET_EOMDB_UP.
		em.probeEomDb(eva, match);
		assertEquals("_boomerang", all.next().event_name);
		assertNotNull(all.internal(InternalEvent.ET_EOMDB_UP));
		// After its deregistration, h got nothing from the probe.
		assertTrue(h.events.isEmpty());
		em.deregisterHandlerForAll(all);
		assertNotNull(all.internal(InternalEvent.ET_DEREGISTER_COMPLETE));
	}

	@Test
	public void specialRegistrationsFilterByDomainAndName() throws Exception {
		em = new EventsManager(new OrbHelper(nameServiceIor), CHANNEL);
		Recorder byDomain = new Recorder(), byName = new Recorder();
		// As the assertions below show, "Zwf" receives events of domain wf and "Wmoved" receives
		// events named moved in any domain.
		em.registerHandler(byDomain, "Zwf", 0);
		em.registerHandler(byName, "Wmoved", 1);
		// The helper is used as a barrier, so that both registrations are complete before anything
		// is fired.
		registered(byDomain);
		eva.fire_event(match, "eom.changed");
		eva.fire_event(match, "wf.moved");
		assertEquals("wf", byDomain.next().domain_name);
		assertEquals("moved", byName.next().event_name);
		em.deregisterHandler(byDomain, "Zwf", 0);
		// This also acts as a barrier after byDomain's deregistration. After it, wf.started
		// reaches nobody and eom.moved reaches byName.
		registered(byName);
		eva.fire_event(preview, "wf.started");
		eva.fire_event(preview, "eom.moved");
		assertEquals("eom", byName.next().domain_name);
		// byDomain already took its one event above, so an empty queue shows that wf.started was
		// not delivered to it.
		assertTrue(byDomain.events.isEmpty());
	}

	/** registers a handler for an object after what is queued, and waits until the channel has them all */
	void registered(Recorder r) throws Exception {
		// No fired event belongs to domain "none", so only the completion matters. Queued work is
		// handled before it, as the method's comment says.
		em.registerHandler(r, "none", db.getFileSystemObjectByPath("/Daily"));
		assertNotNull(r.internal(InternalEvent.ET_REGISTER_COMPLETE));
	}

	@Test
	public void pullModePopsTheEvents() throws Exception {
		// The third argument true selects pull mode. The short pull interval lets the event be
		// fetched within the recorder's 10 second wait.
		em = new EventsManager(new OrbHelper(nameServiceIor), CHANNEL, true);
		em.setPullInterval(1);
		Recorder h = new Recorder();
		// A null domain still receives the object's eom.changed.
		em.registerHandler(h, null, preview);
		h.internal(InternalEvent.ET_REGISTER_COMPLETE);
		eva.fire_event(preview, "eom.changed");
		assertEquals(hex(preview), h.next().items[0]);
	}

	@Test
	public void olderNotifierPushesPlainEvents() throws Exception {
		// The channel then behaves as that older notifier version, and the event arrives with an
		// empty visited array.
		System.setProperty("eomstub.emec.version", "2.4.1.6");
		em = new EventsManager(new OrbHelper(nameServiceIor), CHANNEL);
		Recorder h = new Recorder();
		em.registerHandler(h, null, match);
		h.internal(InternalEvent.ET_REGISTER_COMPLETE);
		eva.fire_event(match, "eom.changed");
		ext_event e = h.next();
		assertNotNull(e);
		assertEquals(0, e.visited.length);
	}

	@Test
	public void notifierUpAndLocalEvents() throws Exception {
		// This channel name is not bound yet, so the manager starts disconnected.
		em = new EventsManager(new OrbHelper(nameServiceIor), "EOM/Notifiers/Late", 1);
		Recorder local = new Recorder(), h = new Recorder(), queued = new Recorder();
		// a registration queued while the channel is down gets the local events of its object, once each
		em.registerHandler(queued, "_local", match);
		// The preview event does not reach queued and the match event does, so exactly one event
		// is counted.
		em.sendLocalEvent("_local", "refresh", preview, null, 0, false);
		em.sendLocalEvent("_local", "refresh", match, match, 0, false);
		assertEquals(1, queued.events.size());
		em.registerLocalHandler(local);
		assertTrue(!em.isConnected());
		NamingContextExt ns = new OrbHelper(nameServiceIor).getNameService();
		// Binds the late name to the working channel's object. The manager then connects and
		// announces ET_NOTIFIER_UP to the local handler.
		ns.bind(ns.to_name("EOM/Notifiers/Late"), ns.resolve_str(CHANNEL));
		assertNotNull(local.internal(InternalEvent.ET_NOTIFIER_UP));

		em.sendLocalEvent("_local", "refresh", match, null, 0, true);
		// poll without a wait shows that the local handler got the event by the time
		// sendLocalEvent returned.
		assertEquals("refresh", local.events.poll().event_name);
		em.registerHandler(h, "_local", match);
		h.internal(InternalEvent.ET_REGISTER_COMPLETE);
		// A queued local event arrives later, so the test waits for it with next.
		em.queueLocalEvent("reload", null, match, 0);
		assertEquals("reload", h.next().event_name);
		em.deregisterLocalHandler(local);
		em.sendLocalEvent("_local", "refresh", null, null, 0, true);
		// After deregisterLocalHandler, the local handler gets nothing more.
		assertTrue(local.events.isEmpty());
	}

	@Test
	public void mailReachesTheUsersGroups() throws Exception {
		em = new EventsManager(new OrbHelper(nameServiceIor), CHANNEL);
		Recorder h = new Recorder();
		// Registering for mail completes three registrations, and the loop waits for each of them.
		EventsHelper.registerForMail(db, h, em);
		for (int j = 0; j < 3; j++)
			assertNotNull(h.internal(InternalEvent.ET_REGISTER_COMPLETE));
		_Object everyone = db.getUser().list_groups()[0].reference;
		// The message XML follows the event name after a space. Its datetime is in seconds, and
		// EomMailMessage turns it into 1700000000000 milliseconds.
		eva.fire_event(everyone, "eom.send_message <message><source>ann</source><target><user>bob</user><group>Everyone</group></target>"
			+ "<title>Deadline</title><text>Copy by six</text><datetime>1700000000</datetime></message>");
		EomMailMessage m = new EomMailMessage(h.next());
		assertEquals("ann", m.from);
		assertArrayEquals(new String[] { "bob" }, m.to);
		assertArrayEquals(new String[] { "Everyone" }, m.tog);
		assertEquals("Deadline", m.subject);
		assertEquals(1700000000000L, m.dateTime.getTime());
		// A send_message event gives a mail that is not an alert.
		assertTrue(!m.isAlert);
	}

	@Test
	@Timeout(60)
	public void pushPullBufferKeepsAndAnnouncesEvents() throws Exception {
		EventsAppletServer eas = new EventsAppletServer();
		PushPullBuffer ppb = new PushPullBuffer();
		// the events server, as master, connects to its peer on loopback and serves it by the protocol
		try (ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// accept waits up to 10 seconds, so a server that never connects fails the test.
			peer.setSoTimeout(10000);
			eas.start("127.0.0.1:" + peer.getLocalPort(), true);
			try (Socket s = peer.accept()) {
				try {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Each message starts with an int and then a one-byte type. The server opens
					// with type 6, the peer answers with type 1, and the server then sends type 2
					// carrying the token that serves as the buffer's applet id.
					assertEquals(1, in.readInt());
					assertEquals(6, in.readByte());
					out.writeInt(1);
					out.writeByte(1);
					in.readInt();
					assertEquals(2, in.readByte());
					String token = readString(in);
					ppb.setEventsAppletServer(eas);
					ppb.setAppletId(token);
					// Only "first" is announced below, as type 4 with the token, the event name
					// and its id "0". "second" stays in the buffer until removeEvents.
					ppb.handle(event("first"));
					ppb.handle(event("second"));
					in.readInt();
					assertEquals(4, in.readByte());
					assertEquals(token, readString(in));
					assertEquals("first", readString(in));
					assertEquals("0", readString(in));
					// the peer goes and comes back: the server connects to it again
					s.close();
					try (Socket again = peer.accept()) {
						in = new DataInputStream(again.getInputStream());
						assertEquals(1, in.readInt());
						assertEquals(6, in.readByte());
						// stopped while its peer is there, it does not wait to reconnect to a peer that has gone
						long start = System.currentTimeMillis();
						// stopServer must return within 2 seconds while the reconnected peer is
						// still there.
						eas.stopServer();
						assertTrue(System.currentTimeMillis() - start < 2000, "stop waited");
					}
				}
				finally {
					// Stops the server even when an assertion fails; the test itself also calls
					// stopServer twice.
					eas.stopServer();
				}
			}
		}
		// The id "0" removes "first" once, and a second removal of the same id gives null.
		assertEquals("first", ppb.removeEvent("0").event_name);
		assertNull(ppb.removeEvent("0"));

		try (ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			ppb.setAppletId(null);
			// With no applet id but a host and port set, handling an event makes the buffer open a
			// connection to that listener and send a message of type 4.
			ppb.setHostAndPort("127.0.0.1", Integer.toString(listener.getLocalPort()));
			ppb.handle(event("third"));
			try (Socket s = listener.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				assertEquals(9, in.readInt());
				assertEquals(4, in.readByte());
			}
		}
		// The remaining events come back in the order they were handled.
		event[] rest = ppb.removeEvents();
		assertEquals("second", rest[0].event_name);
		assertEquals("third", rest[1].event_name);
		ppb.terminate();
	}

	static String readString(DataInputStream in) throws Exception {
		// A string is a signed short length followed by that many bytes, read as ISO-8859-1.
		byte[] b = new byte[in.readShort()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	static ext_event event(String name) {
		// A minimal event in domain eom with the given name and empty arrays.
		return new ext_event(null, 1, 1, new String[0], 0, "eom", name, new String[0], 0, new String[0], new String[0], null, null, null);
	}
}
