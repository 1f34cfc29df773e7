/*
 * Buffers handled events newest first in a linked stack, each with a sequential id. Each event is
 * announced either through an EventsAppletServer or by a short TCP message carrying its name and
 * id, after which the remote side pulls events with removeEvents or removeEvent. A Cleaner thread
 * started by the constructor trims the stack to the newest maxEventsCount entries every minute. It
 * trims sooner once handle sees the count pass that limit by more than OVERFLOW_COUNT.
 */
package com.evmefen.eom.events;

import EMEC.event;
import EMEC.ext_event;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * PUSH PULL Buffer
 */
public class PushPullBuffer implements EomEventHandler
{
	/**
	 * With the defaults, the cleaner is woken at the 1051st buffered event and trims back to 1000.
	 */
	private static final int MAX_EVENTS_COUNT = 1000;
	private static final int OVERFLOW_COUNT = 50;
	private static final byte LL = 1;
	private static final boolean LOG = true;
	private static final boolean TRACE = false;
	private static final Logger log = Logger.getLogger("ppb");

	static class EventNode
	{
		EventNode next;
		int id;
		ext_event event;
		long timestamp;

		EventNode(final EventNode next, final int id, final ext_event event)
		{
			this.next = next;
			this.id = id;
			this.event = event;
			this.timestamp = System.currentTimeMillis();
		}
	}

	int counter;
	EventNode stack;
	String remoteHost;
	int remotePort;
	InetSocketAddress insocka;

	EventsAppletServer eventsAppletServer;
	String appletId;

	/** handler terminated */
	boolean terminated;
	Cleaner cleaner;

	int maxEventsCount = MAX_EVENTS_COUNT;
	/**
	 * removeEvents sizes its result from this, so it must match the stack length; every change is
	 * made under the buffer lock.
	 */
	int eventsCount;

	/**
	 * Constructor
	 */
	public PushPullBuffer()
	{
		if (log.isDebugEnabled()) log.debug("new PushPullBuffer");

		new Thread(cleaner = new Cleaner()).start();
	}

	/**
	 * Big-endian: 300 becomes 0, 0, 1, 44.
	 */
	static void encode4(final byte[] buf, final int pos, final int v)
	{
		buf[pos] = (byte) (v >> 24);
		buf[pos + 1] = (byte) (v >> 16);
		buf[pos + 2] = (byte) (v >> 8);
		buf[pos + 3] = (byte) v;
	}

	/**
	 * Set events applet server for use with Applets
	 * @param eventsAppletServer
	 */
	public void setEventsAppletServer(final EventsAppletServer eventsAppletServer)
	{
		this.eventsAppletServer = eventsAppletServer;
	}

	/* (non-Javadoc)
	 * @see com.evmefen.eom.events.EomEventHandler#handle(EMEC.ext_event)
	 */
	public void handle(final ext_event event)
	{
		if (terminated)
		{
			return;
		}

		EventNode n;

		synchronized (this)
		{
			++eventsCount;
			n = stack = new EventNode(stack, counter++, event);
		}

		// An applet id with a server takes precedence; otherwise each event opens its own
		// connection with a 15 second timeout.
		if (appletId != null && eventsAppletServer != null)
		{
			eventsAppletServer.queueEvent(appletId, event.event_name, n.id);
		}
		else if (insocka != null)
		{
			Socket sock = null;

			try
			{
				sock = new Socket();
				sock.connect(insocka, 15000);

				byte[] nameb = event.event_name.getBytes("ISO-8859-1");
				byte[] idb = Integer.toString(n.id).getBytes("ISO-8859-1");

				if (nameb.length < 128)
				{
					// For "save" with id 12, len is 4+2+3 = 9 and the 13 bytes are 0,0,0,9, type
					// 4, length 4, s,a,v,e, length 2, 1,2; names of 128 bytes or more are not
					// sent.
					int len = nameb.length + idb.length + 3;

					byte[] buf = new byte[len + 4];

					encode4(buf, 0, len);
					buf[4] = 4;	// event
					buf[5] = (byte) nameb.length;

					System.arraycopy(nameb, 0, buf, 6, nameb.length);

					buf[6 + nameb.length] = (byte) idb.length;

					System.arraycopy(idb, 0, buf, 7 + nameb.length, idb.length);

					OutputStream os = sock.getOutputStream();
					os.write(buf);
				}
			}
			catch (Exception ex)
			{
				if (LOG) log.error(ex);
			}
			finally
			{
				if (sock != null && sock.isConnected())
				{
					try
					{
						sock.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}

		if (eventsCount > (maxEventsCount + OVERFLOW_COUNT))
		{
			synchronized (cleaner)
			{
				cleaner.notify();
			}
		}
	}

	/**
	 * Remove all events from buffer
	 * @return all events in buffer
	 */
	public event[] removeEvents()
	{
		event ret[];

		synchronized (this)
		{
			// Filling from the end turns the newest-first stack into oldest-first order and leaves
			// the buffer empty.
			ret = new event[eventsCount];

			while (stack != null)
			{
				ext_event e = stack.event;
				ret[--eventsCount] = new event(e.view_flags, e.domain_name, e.event_name, e.event_options, e.containers,
						e.items, e.cont_refs, e.items_refs, e.extra_data);
				stack = stack.next;
			}
		}

		return ret;
	}

	/**
	 * Remove the event with the given id from buffer
	 * @param ids
	 * @return the event or null
	 */
	public ext_event removeEvent(final String ids)
	{
		int id;

		try
		{
			// A non-numeric id is logged and gives null, as does an id already removed or trimmed
			// away.
			id = Integer.parseInt(ids);
		}
		catch (Exception ex)
		{
			if (LOG) log.error(ids + " : " + ex);
			return null;
		}

		synchronized (this)
		{
			EventNode n = stack;
			EventNode prev = null;

			for (; n != null; n = n.next)
			{
				if (n.id == id)
				{
					if (prev != null)
					{
						prev.next = n.next;
					}
					else
					{
						stack = n.next;
					}

					--eventsCount;
					return n.event;
				}

				prev = n;
			}
		}

		return null;
	}

	/**
	 * @param maxEventsCount - maximum events that should be stored in queue
	 */
	public void setMaxEventsCount(int maxEventsCount)
	{
		this.maxEventsCount = maxEventsCount;
	}

	/**
	 * @param appletId
	 */
	public void setAppletId(final String appletId)
	{
		this.appletId = appletId;
	}

	/**
	 * @param remoteHost
	 * @param remotePort
	 */
	public void setHostAndPort(final String remoteHost, final String remotePort)
	{
		this.remoteHost = remoteHost;

		try
		{
			this.remotePort = Integer.parseInt(remotePort);
			// The host is resolved once here; on a bad port insocka keeps its old value, and while
			// that is null no socket messages are sent.
			insocka = new InetSocketAddress(this.remoteHost, this.remotePort);
		}
		catch (Exception ex)
		{
			if (LOG) log.error(remotePort + " : " + ex);
		}
	}

	/**
	 * @param iremoteHost
	 * @param remoteAddr
	 */
	public void setRemoteAddress(final String iremoteHost, final String remoteAddr)
	{
		int pos = remoteAddr.indexOf(':');

		if (pos > 0)
		{
			remoteHost = remoteAddr.substring(0, pos);

			if (remoteHost.equals("127.0.0.1"))
			{
				remoteHost = iremoteHost;
			}

			try
			{
				remotePort = Integer.parseInt(remoteAddr.substring(pos + 1));
				insocka = new InetSocketAddress(remoteHost, remotePort);
			}
			catch (Exception ex)
			{
				if (LOG) log.error(remotePort + " : " + ex);
			}
		}
		else
		{
			if (LOG) log.error("bad remote address syntax: " + remoteAddr);
		}
	}

	/**
	 * Terminate event handler
	 */
	public void terminate()
	{
		terminated = true;
		log.debug("terminated");

		// The notify ends the cleaner's wait at once; buffered events are not cleared.
		synchronized (cleaner)
		{
			cleaner.notify();
		}
	}

	class Cleaner implements Runnable
	{
		public static final long CHECK_INTERVAL = 60000L;

		public void run()
		{
			while (!terminated)
			{
				synchronized (this)
				{
					try
					{
						// A notify sent while the cleaner is trimming rather than waiting is lost,
						// so the next trim comes when the interval ends.
						wait(CHECK_INTERVAL);
					}
					catch (Exception ex)
					{
						if (LOG) log.error(ex);
					}
				}

				if (terminated)
				{
					break;
				}

				synchronized (PushPullBuffer.this)
				{
					int count = 0;
					EventNode n = stack;
					EventNode prev = null;

					// With 1060 nodes and a limit of 1000, prev stops on the 1000th node, its link
					// is cut and eventsCount becomes 1000; a limit of 0 or less empties the stack.
					for (; n != null && count < maxEventsCount; n = n.next, ++count)
					{
						prev = n;
					}

					if (prev != null)
					{
						prev.next = null;
					}
					else
					{
						stack = null;
					}

					eventsCount = count;
				}
			}

			if (log.isDebugEnabled()) log.debug("idle terminated");
		}
	}
}
