// Stand-in for the event channel of the EOM repository (the EMEC notifier), which cannot be had
// here: the Channel that the repository stand-in binds at EOM/Notifiers/Channel, a Proxy for each
// consumer that attaches, and the events of EventAdmin.fire_event. A proxy keeps its consumer's
// subscriptions (object db ids, and the special forms: Z+domain, Y+event name, X+domain and W+event
// name with view flags, V with view flags) and either pushes the events that match (ext_push, or
// tw_push and tw_multi_push once use_oneway_push(false), or the plain push for a consumer attached
// with AttachFromConsumerWithId) or keeps them for ext_pop when there is no consumer. An event fired
// as "domain.name extra" has that domain (eom when none is named), that name, and the text after
// the space as a string in extra_data; its containers and items are the object's folder and the object.
// The Version that the channel answers is the system property eomstub.emec.version (2.4.1.7).
package eomstub;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;

import EMEC.*;

class Notifier extends ChannelPOA {
	final EomServer server;
	private final List<ProxyImpl> proxies = new ArrayList<ProxyImpl>();
	private int seq;

	Notifier(EomServer server) {
		this.server = server;
		Thread t = new Thread(this::deliver, "eomstub-notifier");
		t.setDaemon(true);
		t.start();
	}

	class ProxyImpl extends ProxyPOA {
		final Consumer consumer;
		final boolean ext;
		boolean oneway = true, all;
		final List<db_id> ids = new ArrayList<db_id>();
		final List<ext_event> pending = new ArrayList<ext_event>();

		ProxyImpl(Consumer consumer, boolean ext) {
			this.consumer = consumer;
			this.ext = ext;
		}

		public void alive() {
		}

		public void add_db_ids(db_id[] a) {
			synchronized (Notifier.this) {
				for (db_id id : a)
					ids.add(id);
			}
		}

		public void rem_db_ids(db_id[] a) {
			synchronized (Notifier.this) {
				for (db_id id : a)
					ids.removeIf(i -> i.ext_loid.equals(id.ext_loid) && i.view_flags == id.view_flags);
			}
		}

		public void add_all() {
			all = true;
		}

		public void rem_all() {
			all = false;
		}

		public ext_event[] ext_pop(int max_events) {
			synchronized (Notifier.this) {
				List<ext_event> l = pending.subList(0, Math.min(max_events, pending.size()));
				ext_event[] r = l.toArray(new ext_event[0]);
				l.clear();
				return r;
			}
		}

		public void use_oneway_push(boolean use_oneway) {
			oneway = use_oneway;
		}

		boolean matches(ext_event e) {
			if (all)
				return true;
			for (db_id id : ids) {
				String s = id.ext_loid.substring(1);
				boolean views = (id.view_flags & e.view_flags) != 0;
				boolean m = switch (id.ext_loid.charAt(0)) {
					case 'Z' -> s.equalsIgnoreCase(e.domain_name);
					case 'Y' -> s.equalsIgnoreCase(e.event_name);
					case 'X' -> s.equalsIgnoreCase(e.domain_name) && views;
					case 'W' -> s.equalsIgnoreCase(e.event_name) && views;
					case 'V' -> views;
					default -> views && (List.of(e.containers).contains(id.ext_loid) || List.of(e.items).contains(id.ext_loid));
				};
				if (m)
					return true;
			}
			return false;
		}

		/** pushes what is pending to the consumer; false when the consumer cannot be reached */
		boolean push() {
			ext_event[] a;
			synchronized (Notifier.this) {
				if (consumer == null || pending.isEmpty())
					return true;
				a = pending.toArray(new ext_event[0]);
				pending.clear();
			}
			try {
				if (!ext) {
					for (ext_event e : a)
						consumer.push(new event(e.view_flags, e.domain_name, e.event_name, e.event_options, e.containers, e.items, e.cont_refs, e.items_refs, e.extra_data));
				}
				else if (oneway) {
					for (ext_event e : a)
						consumer.ext_push(e);
				}
				else if (a.length > 1)
					consumer.tw_multi_push(a);
				else
					consumer.tw_push(a[0]);
				return true;
			} catch (org.omg.CORBA.SystemException ex) {
				return false;
			}
		}
	}

	public short[] Version() {
		String[] v = System.getProperty("eomstub.emec.version", "2.4.1.7").split("\\.");
		short[] r = new short[v.length];
		for (int j = 0; j < v.length; j++)
			r[j] = Short.parseShort(v[j]);
		return r;
	}

	public Proxy AttachFromConsumerExt(String consumer_id, String version, Consumer c) {
		return attach(new ProxyImpl(c, true));
	}

	public Proxy AttachFromConsumerWithId(String consumer_id, Consumer c) {
		return attach(new ProxyImpl(c, false));
	}

	private Proxy attach(ProxyImpl p) {
		synchronized (this) {
			proxies.add(p);
		}
		try {
			return ProxyHelper.narrow(server.rootPoa.servant_to_reference(p));
		} catch (Exception ex) {
			throw new org.omg.CORBA.INTERNAL(ex.toString());
		}
	}

	/** the event named name on the object n, fired in session */
	void fire(Store.Node n, String name, int session) {
		int sp = name.indexOf(' ');
		Any extra = server.orb.create_any();
		extra.insert_string(sp < 0 ? "" : name.substring(sp + 1));
		name = sp < 0 ? name : name.substring(0, sp);
		int dot = name.indexOf('.');
		String[] containers = n.parent != null ? new String[] { hex(n.parent) } : new String[0];
		cache_item[] crefs = n.parent != null ? new cache_item[] { item(n.parent, session) } : new cache_item[0];
		Any cont_refs = server.orb.create_any(), items_refs = server.orb.create_any();
		cache_itemsHelper.insert(cont_refs, crefs);
		cache_itemsHelper.insert(items_refs, new cache_item[] { item(n, session) });
		synchronized (this) {
			ext_event e = new ext_event(new t_rep_id(new repid(0, Store.DATABASE_ID), 0), (int)(System.currentTimeMillis() / 1000), ++seq,
				new String[0], -1, dot > 0 ? name.substring(0, dot) : "eom", name.substring(dot + 1), new String[0], 0,
				containers, new String[] { hex(n) }, cont_refs, items_refs, extra);
			for (ProxyImpl p : proxies)
				if (p.matches(e))
					p.pending.add(e);
			notifyAll();
		}
	}

	private cache_item item(Store.Node n, int session) {
		return new cache_item(0, server.objects.ref(n, session), server.orb.create_any());
	}

	/** the db id of an object as EomObjectId.getDbLoidHex writes it */
	static String hex(Store.Node n) {
		return String.format("%04X%016X", n.loid >>> 48, n.loid);
	}

	/** pushes the pending events of every proxy, dropping those whose consumer is gone */
	private void deliver() {
		for (;;) {
			List<ProxyImpl> l;
			synchronized (this) {
				while (proxies.stream().allMatch(p -> p.consumer == null || p.pending.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
				l = new ArrayList<ProxyImpl>(proxies);
			}
			for (ProxyImpl p : l)
				if (!p.push())
					synchronized (this) {
						proxies.remove(p);
					}
		}
	}
}
