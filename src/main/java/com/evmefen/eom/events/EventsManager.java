package com.evmefen.eom.events;

import EMEC.Channel;
import EMEC.ChannelHelper;
import EMEC.Consumer;
import EMEC.ConsumerHelper;
import EMEC.Proxy;
import EMEC.cache_item;
import EMEC.cache_itemsHelper;
import EMEC.db_id;
import EMEC.ext_event;
import EMEC.repid;
import EMEC.t_rep_id;

import EOM.EventAdmin;
import EOM._Object;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomObjectId;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.OrbHelper;
import com.evmefen.wa.util.Rt;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * The <code>EventsManager</code> class let register CORBA event handlers on an EOM notification channel.
 */
public class EventsManager extends Thread {
	private static final byte LL = 1;
	/** set to true to have log messages */
	private static final boolean LOG = true;
	/** set to true for trace messages */
	private static final boolean TRACE = false;
	/** the log4j logger */
	private static final Logger log = Logger.getLogger("evman");
	/** keep alive seconds */
	static final int KEEP_ALIVE_SECONDS = 5;
	/** keep alive milliseconds */
	static final int KEEP_ALIVE_INTERVAL = KEEP_ALIVE_SECONDS * 1000;
	/** pull milliseconds */
	static final int PULL_INTERVAL = 1 * 1000;
	/** max events per pull */
	static final int MAX_EVENTS_PER_PULL = 10;
	/** null representation id in hex */
	static final String NULL_REP_LOID_HEX = "00000000000000000000";
	/**
	 * The <code>RegistrationData</code> encapsulate a remote operation invocation to be performed by the idle thread.
	 * Since the ORB might be down the invocation is delayed until the orb gets up again.
	 */
	static class RegistrationData {
		/** register a handler */
		static final int REGISTER = 1;
		/** register an array of handlers */
		static final int REGISTER_ARRAY = 2;
		/** deregister a handler */
		static final int DEREGISTER = 3;
		/** deregister an array of handlers */
		static final int DEREGISTER_ARRAY = 4;
		/** register a handler for all events */
		static final int REGISTER_FOR_ALL = 5;
		/** deregister a handler for all events */
		static final int DEREGISTER_FOR_ALL = 6;
		/** deregister all */
		static final int DEREGISTER_ALL = 7;
		/** register a handler for a special event */
		static final int REGISTER_SPECIAL = 8;
		/** deregister a handler for a special event */
		static final int DEREGISTER_SPECIAL = 9;
		/** the op to be performed */
		int op;
		/** the data required to perform the op */
		Object data;
		/**
		 * The constructor.
		 * @param op the operation
		 * @param data the data required to perform the op
		 */
		RegistrationData(int op, Object data) {
			this.op = op;
			this.data = data;
		}
	}
	/** the handlers for all events set */
	private Set allEventsHandlers = new HashSet();
	/** the handlers map (db_id - event handler) */
	private Map eventsHandlers = new HashMap();
	/** the handlers map for special events (array indexed by the special id - event handler) */
	private HandlerData[][] specialHandlers = new HandlerData[5][];
	/** queued registration (when the orb is down) */
	private LinkedList queuedRegistrations = new LinkedList();
	/** the events queue */
	private EventsQueue eventsQueue;
	/** in-sync thread, dispatch queued registrations and keep alives when connected */
	private Idle idle;
	/** the consumer receiving events from the notification channel */
	private ConsumerImpl consumerImpl;
	/** reference to the consumer exported via IIOP */
	private Consumer consumer;
	/** the ORB helper */
	private final OrbHelper orbh;
	/** the events queue thread */
	private final Thread eventsQueueThread;
	/** the idle thread */
	private Thread idleThread;
	/** the notification channel naming context path */
	private final String notificationChannelBindingPath;
	/**
	 * When true, no consumer is exported. The idle thread pulls events with ext_pop instead.
	 */
	private final boolean usePullMode;
	/**
	 * Every public constructor passes false.
	 */
	private final boolean useBiDirectionalGIOP;
	
	/** if true I was told to shutdown */
	private boolean terminated;
	/**
	 * Creates an instance of <code>EventsManager</code>.
	 * @param orbh the ORB helper
	 * @param notificationChannelBindingPath the notification channel naming context path
	 */
	public EventsManager(OrbHelper orbh, String notificationChannelBindingPath) {
		this(orbh, notificationChannelBindingPath, KEEP_ALIVE_SECONDS, false, false);
	}
	/**
	 * Creates an instance of <code>EventsManager</code>.
	 * @param orbh the ORB helper
	 * @param notificationChannelBindingPath the notification channel naming context path
	 * @param usePullMode activate pull mode instead of default push
	 */
	public EventsManager(OrbHelper orbh, String notificationChannelBindingPath, boolean usePullMode) {
		this(orbh, notificationChannelBindingPath, KEEP_ALIVE_SECONDS, usePullMode, false);
	}
	/**
	 * Creates an instance of <code>EventsManager</code>.
	 * @param orbh the ORB helper
	 * @param notificationChannelBindingPath the notification channel naming context path
	 * @param disconnectedWaitInterval the distance of time between attempts to reconnect with the notification channel
	 */
	public EventsManager(OrbHelper orbh, String notificationChannelBindingPath, int disconnectedWaitInterval) {
		this(orbh, notificationChannelBindingPath, disconnectedWaitInterval, false, false);
	}
	/**
	 * Creates an instance of <code>EventsManager</code>.
	 * @param orbh the ORB helper
	 * @param notificationChannelBindingPath the notification channel naming context path
	 * @param disconnectedWaitInterval the distance of time between attempts to reconnect with the notification channel
	 * @param usePullMode activate pull mode instead of default push
	 */
	public EventsManager(OrbHelper orbh, String notificationChannelBindingPath, int disconnectedWaitInterval, boolean usePullMode) {
		this(orbh, notificationChannelBindingPath, disconnectedWaitInterval, usePullMode, false);
	}
	/**
	 * Creates an instance of <code>EventsManager</code>.
	 * @param orbh the ORB helper
	 * @param notificationChannelBindingPath the notification channel naming context path
	 * @param disconnectedWaitInterval the distance of time between attempts to reconnect with the notification channel
	 * @param usePullMode activate pull mode instead of default push
	 * @param useBiDirectionalGIOP the bi-directional GIOP flag
	 */
	private EventsManager(OrbHelper orbh, String notificationChannelBindingPath, int disconnectedWaitInterval, boolean usePullMode, boolean useBiDirectionalGIOP) {
		setDaemon(true);
		this.orbh = orbh;
		this.notificationChannelBindingPath = notificationChannelBindingPath;
		this.usePullMode = usePullMode;
		this.useBiDirectionalGIOP = useBiDirectionalGIOP;
		// The queue receives these same collection instances and reads them under the same locks.
		// The fields must keep referring to these objects.
		eventsQueueThread = new Thread(eventsQueue = new EventsQueue(allEventsHandlers, eventsHandlers, specialHandlers));
		try {
			eventsQueueThread.setPriority(6);
			eventsQueueThread.setDaemon(true);
		}
		catch (Exception ex) {
			log.error("set priority/daemon: " + ex);
		}
		eventsQueueThread.start();
		/*
		 * create the single events consumer
		 */
		try {
			// If anything in this block throws, idle stays null and isConnected returns false.
			consumerImpl = new ConsumerImpl(eventsQueue);
			if (!usePullMode) {
				consumer = createConsumer();
			}
			idleThread = new Thread(idle = new Idle(disconnectedWaitInterval));
			try {
				idleThread.setPriority(7);
				idleThread.setDaemon(true);
			}
			catch (Exception ex) {
				log.error("set priority/daemon: " + ex);
			}
			idleThread.start();
		}
		catch (Exception ex) {
			log.error("ERROR: ", ex);
		}
	}
	/* timing setters */
	public void setKeepAliveInterval(int keepAliveInterval) {
		if (idle != null) {
			idle.setKeepAliveInterval(keepAliveInterval);
		}
	}
	public void setPullInterval(int pullInterval) {
		if (idle != null) {
			idle.setPullInterval(pullInterval);
		}
	}
	/*
	 * creation of the events consumer
	 */
	private Consumer createConsumer() throws InvalidName, AdapterInactive, ServantNotActive, WrongPolicy, AdapterAlreadyExists, InvalidPolicy {
		org.omg.CORBA.Object consumerref = null;
		if (consumerref == null) {
			consumerref = orbh.servantToReference(consumerImpl);
		}
		assert consumerref != null;
		return ConsumerHelper.narrow(consumerref);
	}
	/*
	 * recreateOrb
	 */
	private void recreateOrb() {
		if (terminated) {
			return;
		}
		synchronized (this) {
			try {
				ORB o = orbh.getOrb();
				ORB o1 = orbh.recreateOrb();
				// Only a new ORB needs a new consumer reference. Pull mode never exports one.
				if (o != o1 && !usePullMode) {
					consumer = createConsumer();
				}
			}
			catch (Exception ex) {
				log.error("ERROR: ", ex);
			}
		}
	}
	/*
	 * shutdown
	 */
	public void shutdown() {
		/*
		 * deregister all events handlers
		 */
		deregisterAll();
		/*
		 * tell idle to terminate
		 */
		try {
			Thread.sleep(1);
		}	
		catch (InterruptedException ex) {
			log.error("shutdown: " + ex);
		}
		// The idle thread tests terminated right after waking. A deregistration still queued when
		// these flags are set is therefore not sent.
		terminated = true;
		eventsQueue.terminated = true;
		idle.terminated = true;
		/*
		 * wake up the worker threads and wait for them to terminate
		 */
		try {
			// Object.notify requires holding the monitor. This wakes the timed waits in the worker
			// loops.
			synchronized (eventsQueue) {
				eventsQueue.notify();
			}
			synchronized (idle) {
				idle.notify();
			}
			eventsQueueThread.join();
			idleThread.join();
		}
		catch (Exception ex) {
			log.error("shutdown: ", ex);
		}
		/*
		 * shutdown the orb
		 */
		if (orbh != null && orbh.orb != null) {
			orbh.orb.shutdown(true);
			orbh.orb.destroy();
			try {
				// Waits for run to return, which happens once orb.run ends on the shutdown above.
				join();
			}
			catch (Exception ex) {}
		}
	}
	/**
	 * The entry point of the <code>Thread</code>.
	 */
	public void run() {
		try {
			setName("EvmeFen-EventsManager-Main-" + Rt.getThreadId(this));
			ORB orb = orbh.getOrb();
			// orb.run returns on shutdown and also when recreateOrb has replaced the ORB. If the
			// current ORB is still the same one, this was a real shutdown. Otherwise the loop runs
			// the new one.
			for (;;) {
				orb.run();
				// exit normally when the ORB is shut down.
				if (orb == orbh.getOrb())
					break;
				orb = orbh.getOrb();
				if (LOG) log.debug("orb recreated");
			}
		}
		catch (Exception ex) {
			log.error("run ERROR: " + ex);
		}
	}
	/*
	 *  registration public api
	 */
	public void registerHandlerForAll(EomEventHandler eh) {
		// Registration always goes through the idle thread. The notify saves waiting out a full
		// interval.
		synchronized (queuedRegistrations) {
			queuedRegistrations.add(new RegistrationData(RegistrationData.REGISTER_FOR_ALL, eh));
		}
		synchronized (idle) {
			idle.notify();
		}
	}
	public void deregisterHandlerForAll(EomEventHandler eh) {
		RegistrationData rd = new RegistrationData(RegistrationData.DEREGISTER_FOR_ALL, eh);
		try {
			deregister(rd);
		}
		catch (Exception ex) {
			log.error(ex);
		}
	}
	public void registerLocalHandler(ExtendedEventHandler h) {
		// Local handlers are stored under the null representation id and are never sent to the
		// notifier.
		HandlerData hd = new HandlerData(h, new db_id(NULL_REP_LOID_HEX, 0));
		synchronized (eventsHandlers) {
			HandlerData[] hda = (HandlerData[])eventsHandlers.get(hd.dbid.ext_loid);
			if (hda != null) {
				for (int j = 0; j < hda.length; j++) {
					if (hda[j].eventType == hd.eventType && hda[j].handler == hd.handler) {
						hda[j].handler = hd.handler;
						hd = null;
						break;
					}
				}
				if (hd != null) {
					// Arrays are replaced rather than grown in place, so a reader holding the old
					// array sees it unchanged.
					HandlerData[] nhda = new HandlerData[hda.length + 1];
					System.arraycopy(hda, 0, nhda, 0, hda.length);
					hda = nhda;
					hda[hda.length - 1] = hd;
					eventsHandlers.put(hd.dbid.ext_loid, hda);
				}
			}
			else {
				hda = new HandlerData[1];
				hda[0] = hd;
				db_id[] dbids = new db_id[1];
				dbids[0] = hd.dbid;
				eventsHandlers.put(hd.dbid.ext_loid, hda);
			}
		}
	}
	public void deregisterLocalHandler(ExtendedEventHandler h) {
		HandlerData hd = new HandlerData(h, new db_id(NULL_REP_LOID_HEX, 0));
		synchronized (eventsHandlers) {
			HandlerData[] hda = (HandlerData[])eventsHandlers.get(hd.dbid.ext_loid);
			if (hda != null) {
				for (int j = 0; j < hda.length; j++) {
					if (hda[j].eventType == hd.eventType && hda[j].handler == hd.handler) {
						if (hda.length > 1) {
							HandlerData[] nhda = new HandlerData[hda.length - 1];
							if (j > 0) {
								System.arraycopy(hda, 0, nhda, 0, j);
							}
							if (j < hda.length - 1) {
								// The copy length simplifies to hda.length - 1 - j. With length 4
								// and j = 1, two elements are copied from index 2 to index 1.
								System.arraycopy(hda, j + 1, nhda, j, (((hda.length - 1) - j) + 1) - 1);
							}
							eventsHandlers.put(hd.dbid.ext_loid, nhda);
						}
						else {
							eventsHandlers.remove(hd.dbid.ext_loid);
						}
						break;
					}
				}
			}
		}
	}
	public void registerHandler(EomEventHandler eh, String eventType, EomObjectId eomObectId) {
		registerHandler(eh, eventType, eomObectId, -1);
	}
	public void registerHandler(EomEventHandler eh, String eventType, EomObjectId eomObectId, int viewFlags) {
		registerHandler(eh, eventType, eomObectId, null, viewFlags);
	}
	public void registerHandler(EomEventHandler eh, String eventType, _Object obj) {
		registerHandler(eh, eventType, obj, -1);
	}
	public void registerHandler(EomEventHandler eh, String eventType, _Object obj, int viewFlags) {
		try {
			// A failure building the object id is logged, not thrown, and nothing is registered.
			registerHandler(eh, eventType, new IOR(obj, orbh.orb).getEomObjectId(), obj, viewFlags);
		}
		catch (Exception ex) {
			log.error(ex);
		}
	}
	public void registerHandler(EomEventHandler eh, String specialEventType, int viewFlags) {
		if (specialEventType != null && specialEventType.length() > 0) {
			char c = specialEventType.charAt(0);
			// The first character selects the special slot: 'Z' gives 0, 'Y' gives 1, and so on
			// down to 'V', which gives 4. This matches the five arrays in specialHandlers.
			// Anything else, or an empty or null type, is only logged.
			int n = 'Z' - c;
			if (0 <= n && n <= 4) {
				synchronized (queuedRegistrations) {
					queuedRegistrations.add(new RegistrationData(RegistrationData.REGISTER_SPECIAL, new HandlerData(eh, null, specialEventType, n, viewFlags)));
				}
				synchronized (idle) {
					idle.notify();
				}
				return;
			}
		}
		log.error("deregisterSpecialHandler: bad special event type: " + specialEventType);
	}
	/*
	 * deregister a special event handler
	 */
	public void deregisterHandler(EomEventHandler eh, String specialEventType, int viewFlags) {
		if (specialEventType != null && specialEventType.length() > 0) {
			char c = specialEventType.charAt(0);
			// Uses the same slot mapping as registration: 'Z' to 'V' map to slots 0 to 4.
			int n = 'Z' - c;
			if (0 <= n && n <= 4) {
				synchronized (queuedRegistrations) {
					queuedRegistrations.add(new RegistrationData(RegistrationData.DEREGISTER_SPECIAL, new HandlerData(eh, null, specialEventType, n, viewFlags)));
				}
				synchronized (idle) {
					idle.notify();
				}
				return;
			}
		}
		log.error("deregisterSpecialHandler: bad special event type: " + specialEventType);
	}
	/*
	 * internal implementation for the registerHandler suite
	 */
	private void registerHandler(EomEventHandler eh, String eventType, EomObjectId eomobjid, _Object obj, int viewFlags) {
		// A null id or a null loid is ignored without logging.
		if (eomobjid != null && eomobjid.getLoid() != null) {
			synchronized (queuedRegistrations) {
				queuedRegistrations.add(new RegistrationData(RegistrationData.REGISTER, new HandlerData(eh, eventType, eomobjid, obj, viewFlags)));
			}
			synchronized (idle) {
				idle.notify();
			}
		}
	}
	public void deregisterHandler(EomEventHandler eh, String eventType, _Object obj) {
		try {
			deregisterHandler(eh, eventType, new IOR(obj, orbh.orb).getEomObjectId(), obj);
		}
		catch (Exception ex) {
			log.error(ex);
		}
	}
	public void deregisterHandler(EomEventHandler eh, String eventType, EomObjectId eomObectId) {
		try {
			deregisterHandler(eh, eventType, eomObectId, null);
		}
		catch (Exception ex) {
			log.error("deregisterHandler: " + ex);
		}
	}
	/*
	 * deregisterHandler
	 */
	protected void deregisterHandler(EomEventHandler eh, String eventType, EomObjectId eomobjid, _Object obj) throws Exception {
		if (eomobjid != null && eomobjid.getLoid() != null) {
			RegistrationData rd = new RegistrationData(RegistrationData.DEREGISTER, new HandlerData(eh, eventType, eomobjid, obj, -1));
			deregister(rd);
		}
	}
	public void deregisterAll() {
		RegistrationData rd = new RegistrationData(RegistrationData.DEREGISTER_ALL, null);
		try {
			deregister(rd);
		}
		catch (Exception ex) {
			log.error("", ex);
		}
	}
	public void sendLocalEvent(ext_event event, boolean forAllHandlers) throws Exception {
		localEventImpl(false, event, forAllHandlers);
	}
	public void sendLocalEvent(String domainName, String eventName, _Object container, _Object item, int eventOptions, boolean forAllHandlers) throws Exception {
		localEventImpl(false, domainName, eventName, container, item, eventOptions, forAllHandlers);
	}
	public void sendLocalEvent(String eventName, _Object container, _Object item, int eventOptions) throws Exception {
		localEventImpl(false, "_local", eventName, container, item, eventOptions, false);
	}
	public void queueLocalEvent(String eventName, _Object container, _Object item, int eventOptions) throws Exception {
		localEventImpl(true, "_local", eventName, container, item, eventOptions, false);
	}
	public void probeEomDb(EventAdmin eva, _Object obj) throws Exception {
		eva.fire_event(obj, "_boomerang");
	}
	/*
	 * send an event to my own event handlers
	 */
	void localEventImpl(boolean queue, String domainName, String eventName, _Object container, _Object item, int eventOptions, boolean forAllHandlers) throws Exception {
		Any cont_refs = orbh.orb.create_any();
		Any items_refs = orbh.orb.create_any();
		String[] containers = null;
		cache_item[] cache_items = null;
		if (container != null) {
			containers = new String[1];
			containers[0] = new IOR(orbh.orb.object_to_string(container)).getEomObjectId().getDbLoidHex();
			cache_items = new cache_item[1];
			cache_items[0] = new cache_item(0, container, orbh.orb.create_any());
		}
		else {
			// Empty arrays rather than null, because dispatchLocalToUnregistered iterates
			// containers and items by length.
			containers = new String[0];
			cache_items = new cache_item[0];
		}
		cache_itemsHelper.insert(cont_refs, cache_items);
		String[] items = null;
		if (item != null) {
			items = new String[1];
			items[0] = new IOR(orbh.orb.object_to_string(item)).getEomObjectId().getDbLoidHex();
			cache_items = new cache_item[1];
			cache_items[0] = new cache_item(0, item, orbh.orb.create_any());
		}
		else {
			items = new String[0];
			cache_items = new cache_item[0];
		}
		cache_itemsHelper.insert(items_refs, cache_items);
		t_rep_id repId = new t_rep_id();
		repId.rep_id = new repid();
		ext_event exte = new ext_event(repId, 0, 0, null, 0, domainName, eventName, new String[0], eventOptions, containers, items, cont_refs, items_refs, orbh.orb.create_any());
		localEventImpl(queue, exte, forAllHandlers);
	}
	/**
	 * Implementation of the sendLocalEvent and queueLocalEvent methods.
	 * @param queue if false this is a sendLocalEvent otherwise it is a queueLocalEvent.
	 * @param event the event being passed to the handlers
	 * @param forAllHandlers if true the event is to be passed to all events handlers
	 */
	void localEventImpl(boolean queue, ext_event event, boolean forAllHandlers) throws Exception {
		event.time_stamp = 0;
		event.seq_num = 0;
		if (forAllHandlers) {
			// emulate a visit to mark the event for all handlers
			event.visited = new String[1];
		}
		else {
			event.visited = new String[0];
		}
		if (queue) {
			// Queued events are handled on the events queue thread. Otherwise handlers run on the
			// calling thread, followed by handlers whose registration is still queued.
			eventsQueue.queue(event);
		}
		else {
			// dispatch the local event to registered handlers
			eventsQueue.dispatchEvent(event);
			// now dispatch to not registered local handlers
			dispatchLocalToUnregistered(event);				
		}
	}
	/*
	 * deregister
	 */
	void deregister(RegistrationData rd) throws Exception {
		// The caller of deregisterLocal must hold this lock, because it iterates
		// queuedRegistrations. When disconnected, matching pending registrations are dropped
		// first. The deregistration itself is still queued, because entries already applied before
		// the disconnect are re-sent by reregisterAll on reconnection.
		synchronized (queuedRegistrations) {
			// if connected tell idle to do it
			if (idle.connected) {
				queuedRegistrations.add(rd);
				synchronized (idle) {
					idle.notify();
				}
			}
			else {
				// if not connected delete it from queued registrations and queue it for the reconnection
				deregisterLocal(rd);
				queuedRegistrations.add(rd);
			}
		}
	}
	/*
	 * deregisterLocal
	 */
	void deregisterLocal(RegistrationData inrd) throws Exception {
		// if not connected delete corresponding registration from queued
		for (ListIterator it = queuedRegistrations.listIterator(0); it.hasNext(); ) {
			RegistrationData rd = (RegistrationData)it.next();
			// DEREGISTER_ALL empties the whole queue, including pending deregistrations and
			// special registrations. The other ops only cancel their matching register op.
			if (inrd.op == RegistrationData.DEREGISTER_ALL) {
				it.remove();
			}
			else {
				if (inrd.op == RegistrationData.DEREGISTER_FOR_ALL) {
					if (rd.op == RegistrationData.REGISTER_FOR_ALL) {
						if (inrd.data == rd.data) {
							it.remove();
						}
					}
				}
				else if (inrd.op == RegistrationData.DEREGISTER) {
					if (rd.op == RegistrationData.REGISTER) {
						HandlerData inhd = (HandlerData)inrd.data;
						HandlerData hd = (HandlerData)rd.data;
						// eventType and handler are compared by identity. An equal event type
						// string held in a different String object does not match.
						if (inhd.eventType == hd.eventType && inhd.handler == hd.handler && inhd.dbid.ext_loid.equals(hd.dbid.ext_loid)) {
							it.remove();
						}
					}
				}
			}
		}
	}
	/**
	 * Dispatches the event to handlers whose registration is still queued.
	 * @param event the event being dispatched.
	 */
	void dispatchLocalToUnregistered(ext_event event) throws Exception {
		// Both names are lowercased before being passed to hd.filter.
		String domainName = event.domain_name.toLowerCase().intern();
		String eventName = event.event_name.toLowerCase().intern();
		// Set by localEventImpl through the length of visited.
		boolean forAllHandlers = event.visited.length > 0;
		synchronized (queuedRegistrations) {
			for (Iterator it = queuedRegistrations.iterator(); it.hasNext(); ) {
				RegistrationData rd = (RegistrationData)it.next();
				if (rd.op == RegistrationData.REGISTER_FOR_ALL) {
					EomEventHandler h = (EomEventHandler)rd.data;
					h.handle(event);
				}
				else if (rd.op == RegistrationData.REGISTER) {
					HandlerData hd = (HandlerData)rd.data;
					if (forAllHandlers) {
						try {
							hd.handler.handle(event);
						}
						catch (Throwable ex) {
							log.error(ex);
						}
					}
					else {
						String loid = hd.eomObjectId.getDbLoidHex();
						boolean handled = false;
						// containers are checked first
						for (int j = 0; j < event.containers.length; j++) {
							// handled limits each handler to one call per event, even if its loid
							// appears several times or in both lists. Containers are checked
							// first.
							if (!handled && loid.equals(event.containers[j]) && hd.filter(domainName, eventName)) {
								handled = true;
								try {
									hd.handler.handle(event);
								}
								catch (Throwable ex) {
									log.error(ex);
								}
							}
						}
						// items are checked second
						for (int j = 0; j < event.items.length; j++) {
							if (!handled && loid.equals(event.items[j]) && hd.filter(domainName, eventName)) {
								handled = true;
								try {
									hd.handler.handle(event);
								}
								catch (Throwable ex) {
									log.error(ex);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Tells whether the <code>EventsManager</code> is connected to the notification channel,
	 * waiting until the idle thread has started.
	 */
	public boolean isConnected() {
		if (idle == null) {
			return false;
		}
		// Polls every 200 ms until the idle thread has made its first attach attempt, whether or
		// not it succeeded.
		while (!idle.started) {
			try {
				Thread.sleep(200);
			}
			catch (Exception exx) {
			}
		}
		return idle.connected;
	}
	/**
	 * The <code>ChannelNotFound</code> exception is thrown whenever the notification channel is not registered with the Naming Context, or the
	 * notification channel object reference cannot be obtained.
	 */
	static class ChannelNotFound extends Exception{}
	/**
	 * The <code>Idle</code> class runs in the events manager idle thread.
	 */
	class Idle implements Runnable {
		boolean started;
		boolean terminated;
		boolean connected;
		private Proxy proxy;
		long disconnectedWaitInterval;
		long keepAliveInterval;
		long pullInterval;
		Idle(int disconnectedWaitInterval) {
			setDisconnectedWaitInterval(disconnectedWaitInterval);
			keepAliveInterval = KEEP_ALIVE_INTERVAL;
			pullInterval = PULL_INTERVAL;
		}
		void setDisconnectedWaitInterval(int disconnectedWaitInterval) {
			// Seconds become milliseconds with a floor of one second: 0 gives 1000, and 5 gives
			// 5000.
			this.disconnectedWaitInterval = disconnectedWaitInterval * 1000;
			if (this.disconnectedWaitInterval < 1000) {
				this.disconnectedWaitInterval = 1000;
			}
		}
		/**
		 * Sets the keep alive interval in seconds.
		 * @param keepAliveInterval the keep alive interval in seconds.
		 */
		public void setKeepAliveInterval(int keepAliveInterval) {
			// Takes seconds, unlike the millisecond constant KEEP_ALIVE_INTERVAL. Values under one
			// second become 1000 ms.
			this.keepAliveInterval = keepAliveInterval * 1000;
			if (this.keepAliveInterval < 1000) {
				this.keepAliveInterval = 1000;
			}
		}
		/**
		 * Sets the pull interval in seconds.
		 * @param pullInterval the pull interval in seconds.
		 */
		public void setPullInterval(int pullInterval) {
			this.pullInterval = pullInterval * 1000;
			if (this.pullInterval < 1000) {
				this.pullInterval = 1000;
			}
		}
		/**
		 * The Idle thread Runnable.run implementation.
		 */
		public void run() {
			try {
				Thread.currentThread().setName("EvmeFen-EventsManager-" + Rt.getThreadId(Thread.currentThread()));
				attachConsumerToChannel();
				connected = true;
			}
			catch (Exception ex) {
				if (ex instanceof NotFound) {
					log.warn("first attach, channel not found: " + notificationChannelBindingPath);
				}
				else {
					log.warn("first attach: failed");
				}
				// disconnected
				eventsQueue.queue(new InternalEvent(1));
			}
			// Releases callers blocked in isConnected.
			started = true;
			long prevtime = System.currentTimeMillis();
			for (;;) {
				try {
					if (terminated) {
						break;
					}
					// The wait length follows the state. Registration calls notify to cut it
					// short, and the loop re-checks terminated after waking.
					synchronized (this) {
						if (connected && !usePullMode) {
							wait(keepAliveInterval);
						}
						else if (connected && usePullMode) {
							wait(pullInterval);
						}
						else {
							wait(disconnectedWaitInterval);
						}
					}
					if (terminated) {
						break;
					}
					// Reconnect order matters. The ORB is recreated first so a fresh consumer
					// reference exists, then the channel is attached, then every table entry is
					// sent again to the new proxy. connected is set only after all of them
					// succeed. Any throw lands in the catches below, which leave connected false,
					// so the whole sequence runs again after disconnectedWaitInterval.
					if (!connected) {
						recreateOrb();
						attachConsumerToChannel();
						// if success immediately re-establish my registrations
						reregisterAll();
						connected = true;
						// tell the events queue to raise an event for the change in connection state (connected)
						eventsQueue.queue(new InternalEvent(2));
					}
					/*
					 * dispatch queued registrations and deregistrations
					 */
					int queued;
					// Drains the registration queue. queued is the size seen before the removal,
					// so the loop stops once the last entry is taken: with 3 queued it runs with
					// queued = 3, 2 and 1, then exits. Each pass also sends a keep alive or pulls
					// events when the interval has run out.
					do {
						RegistrationData rd = null;
						synchronized (queuedRegistrations) {
							if ((queued = queuedRegistrations.size()) > 0) {
								rd = (RegistrationData)queuedRegistrations.removeFirst();
							}
						}
						if (rd != null) {
							try {
								switch (rd.op) {
								case RegistrationData.REGISTER : {
									HandlerData hd = (HandlerData)rd.data;
									registerHandler(hd);
									if (hd.handler instanceof ExtendedEventHandler) {
										// registered
										eventsQueue.queue(new InternalEvent(3, hd.eomObjectId.getDbLoidHex(), hd.obj, (ExtendedEventHandler)hd.handler));
									}
									break;
								}
								case RegistrationData.DEREGISTER : {
									HandlerData hd = (HandlerData)rd.data;
									deregisterHandler(hd);
									if (hd.handler instanceof ExtendedEventHandler) {
										// deregistered
										eventsQueue.queue(new InternalEvent(4, hd.obj, (ExtendedEventHandler)hd.handler));
									}
									break;
								}
								case RegistrationData.REGISTER_FOR_ALL : {
									EomEventHandler h = (EomEventHandler)rd.data;
									registerForAll(h);
									if (h instanceof ExtendedEventHandler) {
										eventsQueue.queue(new InternalEvent(3, null, (ExtendedEventHandler)h));
									}
									break;
								}
								case RegistrationData.DEREGISTER_FOR_ALL : {
									EomEventHandler h = (EomEventHandler)rd.data;
									deregisterForAll(h);
									if (h instanceof ExtendedEventHandler) {
										eventsQueue.queue(new InternalEvent(4, null, (ExtendedEventHandler)h));
									}
									break;
								}
								case RegistrationData.DEREGISTER_ALL:
									deregisterAll();
									break;
								case RegistrationData.REGISTER_SPECIAL:{
									HandlerData hd = (HandlerData)rd.data;
									registerHandlerSpecial(hd);
									break;
								}
								case RegistrationData.DEREGISTER_SPECIAL:{
									HandlerData hd = (HandlerData)rd.data;
									deregisterHandlerSpecial(hd);
									break;
								}
								}
							}
							catch (Exception exx) {
								// re-queue the transaction that has raised the exception, it will be retried at the first available opportunity
								synchronized (queuedRegistrations) {
									queuedRegistrations.addFirst(rd);
								}
								throw exx;
							}
						}
						long time = System.currentTimeMillis();
						// prevtime marks the last keep alive or pull, so these remote calls happen
						// at most once per interval.
						if (!usePullMode && time - prevtime >= keepAliveInterval) {
							prevtime = time;
							proxy.alive();
						}
						else if (usePullMode && time - prevtime >= pullInterval) {
							ext_event[] ea;
							// Pulls at most MAX_EVENTS_PER_PULL events per call and keeps pulling
							// until the notifier returns null or an empty batch. prevtime is then
							// reset, so the interval counts from the end of the drain.
							while ((ea = proxy.ext_pop(MAX_EVENTS_PER_PULL)) != null && ea.length > 0) {
								if (LOG) log.debug("events pulled: " + ea.length);
								for (int j = 0; j < ea.length; j++) {
									eventsQueue.queue(ea[j]);
								}
							}
							prevtime = System.currentTimeMillis();
						}
					} while (queued > 1);
				}
				catch (UserException ex) {
					if (ex instanceof NotFound) {
						log.warn("channel not found: " + notificationChannelBindingPath);
					}
					else {
						log.warn("org.omg.CORBA.UserException: " + ex);
					}
					// The disconnected event is raised only on the transition, not on each failed
					// reconnect.
					if (connected) {
						eventsQueue.queue(new InternalEvent(1));
					}
					connected = false;
				}
				catch (SystemException ex) {
					log.warn("org.omg.CORBA.SystemException: " + ex);
					if (connected) {
						eventsQueue.queue(new InternalEvent(1));
					}
					connected = false;
				}
				catch (InterruptedException ex) {
					log.warn("interrupted: " + ex);
				}
				catch (Exception ex) {
					log.warn("idle: " + ex);
				}
			}
		}
		/**
		 * Create a proxy for the notification channel event.
		 * @throws ChannelNotFound if the notification channel is not known to the Naming Service
		 * @throws Exception
		 */
		void attachConsumerToChannel() throws Exception {
			org.omg.CORBA.Object chanref = orbh.resolveNamingPath(notificationChannelBindingPath);
			if (chanref == null) {
				log.error("notification channel: " + notificationChannelBindingPath + " not known to the Name Service");
				throw new ChannelNotFound();
			}
			Channel chan = ChannelHelper.narrow(chanref);
			assert chan != null;
			StringBuffer sb = new StringBuffer();
			sb.append("evman-");
			long ts = System.currentTimeMillis();
			// Two characters derived from the low bits of the timestamp. Each index is masked to
			// 0..63 and then reduced modulo 62, so 62 and 63 map to 0 and 1.
			sb.append((char)EomDb.BASE64_CHARS[((int)ts >> 6 & 63) % 62]);
			sb.append((char)EomDb.BASE64_CHARS[((int)ts & 63) % 62]);
			// LOG is always true, so the host name is always appended when it can be resolved.
			if (LOG) {
				try {
					InetAddress lh = InetAddress.getLocalHost();
					sb.append('-');
					sb.append(lh.getHostName());
				}
				catch (Exception ex) {
					log.error("get local host: " + ex);
				}
			}
			String cid = sb.toString();
			short[] nv = null;
			try {
				nv = chan.Version();
				sb = new StringBuffer();
				sb.append("Notifier version: ");
				for (int j = 0; j < nv.length - 1; j++) {
					sb.append(nv[j]);
					sb.append('.');
				}
				if (nv.length > 0) {
					sb.append(nv[nv.length - 1]);
				}
				log.info(sb.toString());
				// With fewer than four version parts the comparison below cannot be made, so the
				// version is treated as unknown.
				if (nv.length < 4) {
					nv = null;
				}
			}
			catch (Error ex) {
				nv = null;
			}
			catch (Exception ex) {
				nv = null;
			}
			boolean tw = false;
			proxy = null;
			Throwable t = null;
			// the extended attach requires notifier version 2.4.1.7 or later
			if (nv != null && (nv[0] > 2 || nv[0] == 2 && (nv[1] > 4 || nv[1] == 4 && (nv[2] > 1 || nv[2] == 1 && nv[3] >= 7)))) {
				try {
					// consumer is null in pull mode, since no consumer reference is created then.
					proxy = chan.AttachFromConsumerExt(cid, "1.0", consumer);
					log.info("proxy obtained with AttachFromConsumerExt");
					if (!usePullMode) {
						try {
							// Asks for two-way push. If this fails, tw stays false and the one-way
							// warning below is logged.
							proxy.use_oneway_push(false);
							tw = true;
						}
						catch (NoSuchMethodError nsmex) {
						}
						catch (Exception exx) {
						}
					}
				}
				catch (NoSuchMethodError ex) {
					t = ex;
				}
				catch (Exception ex) {
					t = ex;
				}
			}
			if (t != null) {
				log.error("attach: " + t);
			}
			/*
			 * get the event consumer proxy, passing to the channel
			 * the event consumer reference previously bound to this events manager
			 */
			if (proxy == null) {
				proxy = chan.AttachFromConsumerWithId(cid, consumer);
				log.warn("proxy obtained with AttachFromConsumerId");
			}
			assert proxy != null;
			log.info("consumer id: " + cid);
			if (!usePullMode) {
				if (tw) {
					log.info("Using two-way push");
				}
				else {
					log.warn("===== Using one-way push: events may be handled out of order =====");
				}
			}
			else {
				log.info("Using pull mode");
			}
		}
		/*
		 * register a special event handler with the notifier
		 */

		void registerHandlerSpecial(HandlerData handlerData) throws Exception {
			synchronized (specialHandlers) {
				HandlerData[] hda = specialHandlers[handlerData.specialId];
				if (hda != null) {
					boolean toBeRegistered = true;
					for (int j = 0; j < hda.length; j++) {
						// Only this slot is searched. A dbidStr already present makes the remote
						// add unnecessary, and the same dbidStr with the same handler is a
						// duplicate and is ignored. The same dbidStr in another slot is still
						// added again.
						if (hda[j].dbidStr.equals(handlerData.dbidStr)) {
							toBeRegistered = false;
							if (hda[j].handler == handlerData.handler) {
								handlerData = null;
								break;
							}
						}
					}
					if (handlerData != null) {
						if (toBeRegistered) {
							db_id[] dbids = new db_id[1];
							dbids[0] = handlerData.dbid;
							proxy.add_db_ids(dbids);
						}
						HandlerData[] nhda = new HandlerData[hda.length + 1];
						System.arraycopy(hda, 0, nhda, 0, hda.length);
						hda = nhda;
						hda[hda.length - 1] = handlerData;
						specialHandlers[handlerData.specialId] = hda;
					}
				}
				else {
					hda = new HandlerData[1];
					hda[0] = handlerData;
					db_id[] dbids = new db_id[1];
					dbids[0] = handlerData.dbid;
					proxy.add_db_ids(dbids);
					specialHandlers[handlerData.specialId] = hda;
				}
			}
		}

		void registerHandler(HandlerData handlerData) throws Exception {
			synchronized (eventsHandlers) {
				HandlerData[] hda = (HandlerData[])eventsHandlers.get(handlerData.dbid.ext_loid);
				if (hda != null) {
					for (int j = 0; j < hda.length; j++) {
						// eventType is compared with ==, so equal strings from different objects
						// count as separate registrations. A true duplicate leaves the array
						// unchanged.
						if (hda[j].eventType == handlerData.eventType && hda[j].handler == handlerData.handler) {
							hda[j].handler = handlerData.handler;
							handlerData = null;
							break;
						}
					}
					if (handlerData != null) {
						HandlerData[] nhda = new HandlerData[hda.length + 1];
						System.arraycopy(hda, 0, nhda, 0, hda.length);
						hda = nhda;
						hda[hda.length - 1] = handlerData;
						eventsHandlers.put(handlerData.dbid.ext_loid, hda);
					}
				}
				else {
					hda = new HandlerData[1];
					hda[0] = handlerData;
					db_id[] dbids = new db_id[1];
					dbids[0] = handlerData.dbid;
					// The remote add comes before the table update. If add_db_ids throws, the
					// table stays unchanged and the requeued operation can be retried cleanly. The
					// notifier is told only for the first handler of a loid.
					proxy.add_db_ids(dbids);
					eventsHandlers.put(handlerData.dbid.ext_loid, hda);
				}
			}
		}

		void deregisterHandlerSpecial(HandlerData handlerData) throws Exception {
			synchronized (specialHandlers) {
				HandlerData[] hda = specialHandlers[handlerData.specialId];
				if (hda != null) {
					for (int j = 0; j < hda.length; j++) {
						if (hda[j].dbidStr.equals(handlerData.dbidStr) && hda[j].handler == handlerData.handler) {
							if (hda.length > 1) {
								HandlerData[] nhda = new HandlerData[hda.length - 1];
								if (j > 0) {
									System.arraycopy(hda, 0, nhda, 0, j);
								}
								if (j < hda.length - 1) {
									System.arraycopy(hda, j + 1, nhda, j, (((hda.length - 1) - j) + 1) - 1);
								}
								hda = nhda;
							}
							else {
								hda = null;
							}
							// The notifier subscription is dropped only when no handler left in
							// this slot uses the same dbidStr.
							boolean toBeDeregistered = true;
							if (hda != null) for (int k = 0; k < hda.length; k++) {
								if (hda[k].dbidStr.equals(handlerData.dbidStr)) {
									toBeDeregistered = false;
									break;
								}
							}
							// deregister this event type
							if (toBeDeregistered) {
								db_id[] dbids = new db_id[1];
								dbids[0] = handlerData.dbid;
								proxy.rem_db_ids(dbids);
							}
							// save the new handler array
							specialHandlers[handlerData.specialId] = hda;
							break;
						}
					}
				}
			}
		}
	
		/**
		 * Deregister the registration identified by the <code>HandlerData</code>.
		 * @param handlerData
		 * @throws Exception
		 */
		void deregisterHandler(HandlerData handlerData) throws Exception {
			synchronized (eventsHandlers) {
				HandlerData[] hda = (HandlerData[])eventsHandlers.get(handlerData.dbid.ext_loid);
				if (hda != null) {
					for (int j = 0; j < hda.length; j++) {
						if (hda[j].eventType == handlerData.eventType && hda[j].handler == handlerData.handler) {
							if (hda.length > 1) {
								HandlerData[] nhda = new HandlerData[hda.length - 1];
								if (j > 0) {
									System.arraycopy(hda, 0, nhda, 0, j);
								}
								if (j < hda.length - 1) {
									System.arraycopy(hda, j + 1, nhda, j, (((hda.length - 1) - j) + 1) - 1);
								}
								// save the new handler array
								eventsHandlers.put(handlerData.dbid.ext_loid, nhda);
							}
							else {
								// last handler for this object: deregister it with the notifier
								db_id[] dbids = new db_id[1];
								dbids[0] = hda[0].dbid;
								// The remote removal happens before the local removal, so a
								// failure keeps the entry and the retry finds it again. hda[0] is
								// the only remaining element here.
								proxy.rem_db_ids(dbids);
								eventsHandlers.remove(handlerData.dbid.ext_loid);
							}
							break;
						}
					}
				}
			}
		}
		/**
		 * Register the handler for all notifier events.
		 * @param eh
		 * @throws Exception
		 */
		void registerForAll(EomEventHandler eh) throws Exception {
			synchronized (allEventsHandlers) {
				if (!allEventsHandlers.contains(eh)) {
					// add_all is sent only for the first handler for all events. Later ones are
					// kept locally.
					if (allEventsHandlers.size() == 0) {
						proxy.add_all();
					}
					allEventsHandlers.add(eh);
				}
			}
		}
		/**
		 * Deregister the handler for all notifier events.
		 * @param eh
		 * @throws Exception
		 */
		void deregisterForAll(EomEventHandler eh) throws Exception {
			synchronized (allEventsHandlers) {
				if (allEventsHandlers.contains(eh)) {
					// rem_all is sent only when the last handler for all events is removed, and
					// before it leaves the set, so a failed call leaves the set intact.
					if (allEventsHandlers.size() == 1) {
						proxy.rem_all();
					}
					allEventsHandlers.remove(eh);
				}
			}
		}
		/**
		 * Deregister all handlers registered with the notification channel.
		 * @throws Exception
		 */
		void deregisterAll() throws Exception {
			// Stages run in order and each clears its table only after its remote call succeeds.
			// When a later stage fails, the requeued operation skips the stages that are already
			// empty.
			synchronized (allEventsHandlers) {
				if (allEventsHandlers.size() > 0) {
					proxy.rem_all();
					allEventsHandlers.clear();
				}
			}
			synchronized (eventsHandlers) {
				int n;
				if ((n = eventsHandlers.size()) > 0) {
					db_id[] dbids = new db_id[n];
					Iterator it = eventsHandlers.values().iterator();
					for (int j = 0; j < n; j++) {
						// Every array under one key shares that ext_loid, so its first dbid stands
						// for the whole entry.
						dbids[j] = ((HandlerData[])it.next())[0].dbid;
					}
					proxy.rem_db_ids(dbids);
					eventsHandlers.clear();
				}
			}
			synchronized (specialHandlers) {
				List list = new ArrayList();
				Set visited = new HashSet();
				for (int k = 0; k < specialHandlers.length; k++) {
					HandlerData[] hda = specialHandlers[k];
					if (hda != null && hda.length > 0) {
						for (int j = 0; j < hda.length; j++) {
							if (!visited.contains(hda[j].dbidStr)) {
								visited.add(hda[j].dbidStr);
								list.add(hda[j].dbid);
							}
						}
					}
				}
				db_id[] dbids;
				// Special ids are deduplicated by dbidStr across all five slots. rem_db_ids is
				// called even with an empty array.
				list.toArray(dbids = new db_id[list.size()]);
				proxy.rem_db_ids(dbids);
				for (int k = 0; k < specialHandlers.length; k++) {
					specialHandlers[k] = null;
				}
			}
		}
		/**
		 * Re-register all local event handlers with the notification channel.
		 * This method is invoked when reconnecting with the notification channel.
		 * @throws Exception
		 */
		void reregisterAll() throws Exception {
			// The handler tables are left as they are. Only the subscriptions are repeated on the
			// newly attached proxy.
			synchronized (allEventsHandlers) {
				if (allEventsHandlers.size() > 0) {
					proxy.add_all();
				}
			}
			synchronized (eventsHandlers) {
				int n;
				if ((n = eventsHandlers.size()) > 0) {
					db_id[] dbids = new db_id[n];
					Iterator it = eventsHandlers.values().iterator();
					for (int j = 0; j < n; j++) {
						dbids[j] = ((HandlerData[])it.next())[0].dbid;
					}
					proxy.add_db_ids(dbids);
				}
			}
			synchronized (specialHandlers) {
				List list = new ArrayList();
				Set visited = new HashSet();
				for (int k = 0; k < specialHandlers.length; k++) {
					HandlerData[] hda = specialHandlers[k];
					if (hda != null && hda.length > 0) {
						for (int j = 0; j < hda.length; j++) {
							if (!visited.contains(hda[j].dbidStr)) {
								visited.add(hda[j].dbidStr);
								list.add(hda[j].dbid);
							}
						}
					}
				}
				db_id[] dbids;
				list.toArray(dbids = new db_id[list.size()]);
				// Called even when the list is empty.
				proxy.add_db_ids(dbids);
			}
		}
	}
}
