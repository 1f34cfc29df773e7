/*
 * Acts as the CORBA servant that receives events from the event server and forwards every received
 * event to a shared EventsQueue as an ext_event. Plain events are first converted to the extended
 * form; extended and multi-event pushes are queued unchanged, and alive and timer_ex do nothing.
 * The static dump helpers build one debug log line describing an event, decoding container and
 * item identifiers and, when an ORB is given, also the cached object references attached to them.
 * The servant keeps no state besides the queue it was given.
 */
package com.evmefen.eom.events;

import EMEC.ConsumerPOA;
import EMEC.cache_item;
import EMEC.cache_itemsHelper;
import EMEC.event;
import EMEC.ext_event;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.Hex;
import com.evmefen.wa.util.IOR;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

// Consumer per Event Server: accoda gli eventi ricevuti
public class ConsumerImpl extends ConsumerPOA
{
    /**
     * With LL at 1, LOG is true and TRACE and DUMP_EVENT are false.
     */
    private static final byte LL = 1;	// log level [0|1]
    private static final boolean LOG = LL >= 1;
    private static final boolean TRACE = LL >= 2;
    private static final boolean DUMP_EVENT = LL >= 3;
    private static final Logger log = Logger.getLogger("evconsum");
    private EventsQueue eventsQueue;

    public ConsumerImpl(EventsQueue eventsQueue) {
        this.eventsQueue = eventsQueue;
    }

	public void alive() {
    }

	/**
	 * The extended form is filled with null rep_id and cmd_opts, zero time stamp and sequence
	 * number, and an empty visited list; the remaining fields are copied from the plain event.
	 */
	public void push(event evt) {
		ext_event exte = new ext_event(null, 0, 0, new String[0], evt.view_flags, evt.domain_name, evt.event_name, null, evt.event_options, evt.containers, evt.items, evt.cont_refs, evt.items_refs, evt.extra_data);
		eventsQueue.queue(exte);
	}

	public void ext_push(ext_event event) {
		eventsQueue.queue(event);
	}

	public void tw_push(ext_event event) {
		eventsQueue.queue(event);
	}

	/**
	 * Events are queued one by one in array order.
	 */
	public void tw_multi_push(ext_event[] events) {
		for (ext_event event : events)
			eventsQueue.queue(event);
	}

	public void timer_ex() {
	}

    public static void dump(String header, ext_event event) {
        dump(header, event, null);
    }
    /**
     * Fields that are null are left out of the line, and view_flags and event_options are written
     * in hexadecimal. The cached references are decoded only when an ORB is given, since IOR needs
     * it.
     */
    public static void dump(String header, ext_event event, ORB orb) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(header);
            if (event.rep_id != null) {
                sb.append("rep_id: [");
                sb.append(event.rep_id.rep_id.meth_id);
                sb.append(',');
                sb.append(event.rep_id.rep_id.db_id);
                sb.append(':');
                sb.append(event.rep_id.status);
                sb.append("], ");
            }
            sb.append("time_stamp: ");
            sb.append(event.time_stamp);
            sb.append(", seq_num: ");
            sb.append(event.seq_num);
            if (event.visited != null) {
                sb.append(", visited: [");
                for (int j = 0; j < event.visited.length; ++j) {
                    sb.append(event.visited[j]);
                    sb.append(", ");
                }
                sb.append("]");
            }
            sb.append(", domain_name: ");
            sb.append(event.domain_name);
            sb.append(", event_name: ");
            sb.append(event.event_name);
            if (event.cmd_opts != null) {
                sb.append(", cmd_opts: [");
                for (int j = 0; j < event.cmd_opts.length; ++j) {
                    sb.append(event.cmd_opts[j]);
                    sb.append(", ");
                }
                sb.append("]");
            }
            sb.append(", view_flags: ");
            sb.append(Integer.toHexString(event.view_flags));
            sb.append(", event_options: ");
            sb.append(Integer.toHexString(event.event_options));
            if (event.containers.length > 0) {
                sb.append(", containers: [");
                for (int j = 0; j < event.containers.length; ++j) {
                    // The first four characters of each identifier are skipped and the rest is
                    // read as hex before being serialised as a loid.
                    sb.append(EomDb.serialiseLoid(Hex.fromhex(event.containers[j].substring(4))));
                    sb.append(", ");
                }
                if (orb != null) {
                    cache_item[] cache_items = cache_itemsHelper.extract(event.cont_refs);
                    logCacheItems(cache_items, sb, orb);
                }
                sb.append("]");
            }
            if (event.items.length > 0) {
                sb.append(", items: [");
                for (int j = 0; j < event.items.length; ++j) {
                    sb.append(EomDb.serialiseLoid(Hex.fromhex(event.items[j].substring(4))));
                    sb.append(", ");
                }
                if (orb != null) {
                    cache_item[] cache_items = cache_itemsHelper.extract(event.items_refs);
                    logCacheItems(cache_items, sb, orb);
                }
                sb.append("]");
            }
            if (event.extra_data != null) {
                sb.append(" extra tc: ");
                sb.append(event.extra_data.type().toString());
            }
            log.debug(sb.toString());
        }
        catch (Exception ex) {
            log.error("dump event: ", ex);
        }
    }

    /**
     * Appends, per cache item, the object id from its IOR, its update count and the type of its
     * contents when present. Nothing is appended for an empty array.
     */
    protected static void logCacheItems(cache_item[] cache_items, StringBuffer sb, ORB orb) {
        if (cache_items.length > 0) {
            sb.append(" (ref/cnt/c.tc: ");
            int j = 0;
            try {
                for (; j < cache_items.length; ++j) {
                    sb.append("(");
                    new IOR(cache_items[j].ref, orb).getEomObjectId().toString(sb);
                    sb.append(") / ");
                    sb.append(cache_items[j].upd_cnt);
                    sb.append(" / ");
                    if (cache_items[j].contents != null)
                        sb.append(cache_items[j].contents.type().toString());
                    sb.append(", ");
                }
            }
            catch (Exception ex) {
                log.error("logCacheItems: " + ex);
            }
            sb.append(")");
        }
    }

    /**
     * Uppercase hex digits indexed by nibble value for appendHex.
     */
    final static byte[] hex = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'A', (byte)'B',
        (byte)'C', (byte)'D', (byte)'E', (byte)'F' };

    /**
     * Writes all eight nibbles from most to least significant, so 0x1A2B is appended as 00001A2B.
     */
    static void appendHex(StringBuffer sb, int v) {
        sb.append((char)hex[(v >> 28) &15]);
        sb.append((char)hex[(v >> 24) &15]);
        sb.append((char)hex[(v >> 20) &15]);
        sb.append((char)hex[(v >> 16) &15]);
        sb.append((char)hex[(v >> 12) &15]);
        sb.append((char)hex[(v >>  8) &15]);
        sb.append((char)hex[(v >>  4) &15]);
        sb.append((char)hex[(v      ) &15]);
    }
}
