/*
 * Delivers queued event objects on the single thread that runs run(), so queue() callers never
 * wait for handlers. An ext_event is passed first to handlers registered for all events, then to
 * special handlers chosen by domain, name and view flags, then to handlers keyed by the container
 * and item references it carries. A visited set stops repeat calls, except on the broadcast path.
 * An InternalEvent goes to ExtendedEventHandler instances instead. The handler collections belong
 * to the caller and are locked on themselves while read here.
 */
package com.evmefen.eom.events;

import EMEC.cache_item;
import EMEC.cache_itemsHelper;
import EMEC.ext_event;

import EOM._Object;

import com.evmefen.wa.util.EomObjectId;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.Rt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Events queue
 */
class EventsQueue implements Runnable
{
	/**
	 * Once more than this many events wait, the next queue() call discards them all, its own event
	 * included, and queues one ET_EVENTS_QUEUE_OVERFLOW event instead, so the list peaks at 10001
	 * entries.
	 */
	private static final int MAX_EVENTS = 10000;
	private static final byte LL = 1;
	private static final boolean LOG = true;
	private static final boolean TRACE = false;
	private static final Logger log = Logger.getLogger("evq");

	private Set allEventsHandlers;
	/**
	 * Maps a container or item reference string to the HandlerData[] registered for it.
	 */
	private Map handlers;
	private HandlerData[][] specialHandlers;
	private LinkedList queuedEvents = new LinkedList();
	/** queue terminated */
	boolean terminated;

	/**
	 * The collections are stored by reference, so registrations their owner makes later reach the
	 * next dispatch.
	 */
	public EventsQueue(final Set allEventsHandlers, final Map handlers, final HandlerData[][] specialHandlers)
	{
		this.allEventsHandlers = allEventsHandlers;
		this.handlers = handlers;
		this.specialHandlers = specialHandlers;
	}

	/**
	 * Queue an event
	 * @param event
	 */
	public void queue(final Object event)
	{
		synchronized (this)
		{
			if (queuedEvents.size() > MAX_EVENTS)
			{
				if (LOG) log.error("events queue overflow: " + queuedEvents.size());
				queuedEvents.clear();
				queuedEvents.add(new InternalEvent(InternalEvent.ET_EVENTS_QUEUE_OVERFLOW));
			}
			else
			{
				queuedEvents.add(event);
			}

			notify();
		}
	}

	/**
	 * Run event queue
	 */
	public void run()
	{
		try
		{
			Thread.currentThread().setName("EvmeFen-EventsQueue-" + Rt.getThreadId(Thread.currentThread()));

			while (true)
			{
				try
				{
					Object eventObj;

					synchronized (this)
					{
						// terminated is re-read only after a wake-up, so setting it has effect
						// once this thread is notified.
						while (queuedEvents.size() == 0 && !terminated)
						{
							try
							{
								wait();
							}
							catch (Exception ex)
							{
								if (LOG) log.error(ex);
							}
						}

						// Events still waiting at termination are never dispatched.
						if (terminated)
						{
							break;
						}

						try
						{
							// If removal fails, the thread pauses up to five seconds and retries
							// instead of exiting.
							eventObj = queuedEvents.removeFirst();
						}
						catch (Exception ex)
						{
							if (LOG) log.error(ex);
							try
							{
								wait(5000);
							}
							catch (Exception ex1)
							{
								if (LOG) log.error(ex1);
							}

							continue;
						}
					}

					// Dispatch runs outside the monitor so producers are not blocked by slow
					// handlers; its exceptions are logged and the loop goes on.
					dispatchEvent(eventObj);
				}
				catch (Exception ex)
				{
					if (LOG) log.error(ex);
				}
			}
		}
		catch (Exception ex)
		{
			if (LOG) log.error(ex);
		}
	}

	/**
	 * Dispatch an event
	 * @param eventObj
	 * @throws Exception
	 */
	void dispatchEvent(final Object eventObj) throws Exception
	{
		if (eventObj instanceof ext_event)
		{
			final ext_event event = (ext_event) eventObj;
			String eventName;
			String domainName;
			HandlerData[] hdas;

			if (event.domain_name != null)
			{
				// Lower-casing and interning are required because HandlerData.filter,
				// acceptSpecialEvent and the boomerang test compare strings with ==.
				domainName = event.domain_name.toLowerCase().intern();
			}
			else
			{
				domainName = "*";
			}

			if (event.event_name != null)
			{
				int pos = event.event_name.indexOf(' ');

				// Only the first word counts: "Item Saved" becomes "item", while a name with a
				// leading space is kept whole.
				if (pos > 0)
				{
					eventName = event.event_name.substring(0, pos).toLowerCase().intern();
				}
				else
				{
					eventName = event.event_name.toLowerCase().intern();
				}
			}
			else
			{
				eventName = "*";
			}

			if (domainName == null || domainName.length() == 0)
			{
				domainName = "*";
			}

			if (eventName == null || eventName.length() == 0)
			{
				eventName = "*";
			}

			// handlers registered for all events
			final Set visited = new HashSet();
			Object ha[];

			// Handlers run on a copy taken under the lock, so they may change the set without
			// disturbing this loop; each handler's failure is caught on its own.
			synchronized (allEventsHandlers)
			{
				ha = allEventsHandlers.toArray(new EomEventHandler[allEventsHandlers.size()]);
			}

			for (int c = 0; c < ha.length; c++)
			{
				if (!visited.contains(ha[c]))
				{
					visited.add(ha[c]);
					try
					{
						((EomEventHandler) ha[c]).handle(event);
					}
					catch (Throwable ex)
					{
						if (LOG) log.error(ex);
					}
				}
			}

			// search in special handlers
			final List list = new ArrayList();

			// Matches are collected under the lock but invoked only after it is released.
			synchronized (specialHandlers)
			{
				for (int c = 0; c < specialHandlers.length; c++)
				{
					final HandlerData[] sha = specialHandlers[c];

					if (sha != null && sha.length > 0)
					{
						for (int c1 = 0; c1 < sha.length; c1++)
						{
							if (sha[c1].acceptSpecialEvent(domainName, eventName, event.view_flags) && !visited.contains(sha[c1].handler))
							{
								visited.add(sha[c1].handler);
								list.add(sha[c1]);
							}
						}
					}
				}

				hdas = (HandlerData[]) list.toArray(new HandlerData[list.size()]);
			}

			if (hdas != null && hdas.length > 0)
			{
				for (int c1 = 0; c1 < hdas.length; c1++)
				{
					try
					{
						// With a positive session id, the event's references are rewritten to that
						// session first; the rewrite stays in the shared event for every later
						// handler.
						if (hdas[c1].eomObjectId != null && hdas[c1].eomObjectId.getSessionId() > 0)
						{
							adjustSessionId(event, hdas[c1].eomObjectId);
						}

						hdas[c1].handler.handle(event);
					}
					catch (Throwable ex)
					{
						if (LOG) log.error("handle special event: " + ex);
					}
				}
			}

			// Boomerang
			if (eventName == "lapse" || eventName == "_boomerang")
			{
				// ET_EOMDB_UP goes to the head of the list so it is dispatched next; no notify is
				// needed since this thread is the one that reads it.
				synchronized (this)
				{
					queuedEvents.addFirst(new InternalEvent(InternalEvent.ET_EOMDB_UP));
				}
			}

			// A zero time stamp and sequence number with a non-empty visited array sends the event
			// to every handler in the map, unfiltered and without the visited check.
			if (event.time_stamp == 0 && event.seq_num == 0 && event.visited.length > 0)
			{
				synchronized (handlers)
				{
					ha = handlers.values().toArray();
				}

				for (int c = 0; c < ha.length; c++)
				{
					hdas = (HandlerData[]) ha[c];

					if (hdas != null)
					{
						for (int c1 = 0; c1 < hdas.length; c1++)
						{
							try
							{
								if (hdas[c1].eomObjectId != null && hdas[c1].eomObjectId.getSessionId() > 0)
								{
									adjustSessionId(event, hdas[c1].eomObjectId);
								}

								hdas[c1].handler.handle(event);
							}
							catch (Throwable ex)
							{
								if (LOG) log.error(ex);
							}
						}
					}
				}
			}
			else
			{
				// Containers are searched before items, and a handler matched through a container
				// is not called again for an item.
				for (int c = 0; c < event.containers.length; c++)
				{
					String cref = event.containers[c];

					synchronized (handlers)
					{
						hdas = (HandlerData[]) handlers.get(cref);
					}

					if (hdas != null)
					{
						for (int c1 = 0; c1 < hdas.length; c1++)
						{
							if (visited.contains(hdas[c1].handler))
							{
								continue;
							}

							if (hdas[c1].filter(domainName, eventName))
							{
								visited.add(hdas[c1].handler);

								try
								{
									if (hdas[c1].eomObjectId != null && hdas[c1].eomObjectId.getSessionId() > 0)
									{
										adjustSessionId(event, hdas[c1].eomObjectId);
									}

									hdas[c1].handler.handle(event);
								}
								catch (Throwable ex)
								{
									if (LOG) log.error(ex);
								}
							}
						}
					}
				}

				for (int c = 0; c < event.items.length; c++)
				{
					String cref = event.items[c];

					synchronized (handlers)
					{
						hdas = (HandlerData[]) handlers.get(cref);
					}

					if (hdas != null)
					{
						for (int c1 = 0; c1 < hdas.length; c1++)
						{
							if (visited.contains(hdas[c1].handler))
							{
								continue;
							}

							if (hdas[c1].filter(domainName, eventName))
							{
								visited.add(hdas[c1].handler);

								try
								{
									if (hdas[c1].eomObjectId != null && hdas[c1].eomObjectId.getSessionId() > 0)
									{
										adjustSessionId(event, hdas[c1].eomObjectId);
									}

									hdas[c1].handler.handle(event);
								}
								catch (Throwable ex)
								{
									if (LOG) log.error("", ex);
								}
							}
						}
					}
				}
			}
		}
		else if (eventObj instanceof InternalEvent)
		{
			// pass the internal event to every extended handler
			final InternalEvent internalEvent = (InternalEvent) eventObj;

			// A targeted event goes only to its handler, and that handler's exceptions reach
			// run().
			if (internalEvent.eeh != null)
			{
				internalEvent.eeh.handleInternalEvent(internalEvent);
			}
			else
			{
				Object[] ha;

				synchronized (allEventsHandlers)
				{
					ha = allEventsHandlers.toArray();
				}

				for (int c = 0; c < ha.length; c++)
				{
					final Object o = ha[c];

					if (o instanceof ExtendedEventHandler)
					{
						try
						{
							((ExtendedEventHandler) o).handleInternalEvent(internalEvent);
						}
						catch (Exception exx)
						{
							if (LOG) log.error("handleInternalEvent(all): ", exx);
						}
					}
				}

				// EOM objects grouped by extended handler

				final Map handlerToObjects = new HashMap();

				synchronized (handlers)
				{
					ha = handlers.values().toArray();
				}

				// Registered objects are grouped per extended handler, so a handler registered for
				// three objects gets one call whose eventData holds all three.
				for (int c = 0; c < ha.length; c++)
				{
					final HandlerData[] hda = (HandlerData[]) ha[c];

					if (hda != null)
					{
						for (int c1 = 0; c1 < hda.length; c1++)
						{
							if (!(hda[c1].handler instanceof ExtendedEventHandler))
							{
								continue;
							}

							List list = (List) handlerToObjects.get(hda[c1].handler);

							if (list == null)
							{
								list = new LinkedList();
								handlerToObjects.put(hda[c1].handler, list);
							}

							list.add(hda[c1].obj);
						}
					}
				}

				for (Iterator it = handlerToObjects.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
					List list = (List) entry.getValue();
					// eventData is overwritten on the shared event before each call, so handlers
					// must read it during their call; afterwards it holds the last group.
					internalEvent.eventData = list.toArray(new _Object[list.size()]);

					try
					{
						((ExtendedEventHandler) entry.getKey()).handleInternalEvent(internalEvent);
					}
					catch (Exception exx)
					{
						if (LOG) log.error("handleInternalEvent: ", exx);
					}
				}
			}
		}
		else
		{
			// A null event also ends up here, where getClass throws and run() logs the exception.
			if (LOG) log.error("unknown event object class: " + eventObj.getClass().getName());
		}
	}

	/**
	 * Rewrites the cache_item lists in cont_refs and items_refs, each only when its name array is
	 * non-empty; a failure in one list does not stop the other.
	 */
	void adjustSessionId(final ext_event event, final EomObjectId source)
	{
		if (event.containers.length > 0)
		{
			try
			{
				cache_item[] cache_items = cache_itemsHelper.extract(event.cont_refs);

				for (int c1 = 0; c1 < cache_items.length; c1++)
				{
					cache_items[c1].ref = replaceSessionId(cache_items[c1].ref, source);
				}

				cache_itemsHelper.insert(event.cont_refs, cache_items);
			}
			catch (Throwable ex)
			{
				if (LOG) log.error(ex);
			}
		}

		if (event.items.length > 0)
		{
			try
			{
				cache_item[] cache_items = cache_itemsHelper.extract(event.items_refs);

				for (int c1 = 0; c1 < cache_items.length; c1++)
				{
					cache_items[c1].ref = replaceSessionId(cache_items[c1].ref, source);
				}

				cache_itemsHelper.insert(event.items_refs, cache_items);
			}
			catch (Throwable ex)
			{
				if (LOG) log.error(ex);
			}
		}
	}

	/**
	 * Round-trips the reference through its stringified IOR with the session id replaced, using
	 * the reference's own ORB; the reference must be an ObjectImpl.
	 */
	org.omg.CORBA.Object replaceSessionId(final org.omg.CORBA.Object object, final EomObjectId source) throws Exception
	{
		final IOR ior = new IOR(object);
		ior.replaceEomSessionId(source.getSessionId());
		return ((ObjectImpl) object)._orb().string_to_object(ior.toString());
	}
}
