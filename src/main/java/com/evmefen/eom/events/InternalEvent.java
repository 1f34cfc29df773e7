package com.evmefen.eom.events;

/**
 * Internal Event
 */
public class InternalEvent
{
	/** event notifier down */
	public static final byte ET_NOTIFIER_DOWN = 1;
	/** event notifier up */
	public static final byte ET_NOTIFIER_UP = 2;
	/** event notifier register complete */
	public static final byte ET_REGISTER_COMPLETE = 3;
	/** event notifier deregister complete */
	public static final byte ET_DEREGISTER_COMPLETE = 4;
	/** EOMDB is up */
	public static final byte ET_EOMDB_UP = 5;
	/** EventsQueue overflow */
	public static final byte ET_EVENTS_QUEUE_OVERFLOW = 6;

	/** internal event type */
	public int eventType;
	/** internal event data */
	public Object eventData;
	/** EOMDB loid _hex string */
	public String dbLoidHex;
	/** extended event handler reference */
	protected ExtendedEventHandler eeh;

	/**
	 * Constructor
	 * @param eventType
	 */
	public InternalEvent(final int eventType)
	{
		// With no handler set, the queue broadcasts the event to every ExtendedEventHandler.
		this.eventType = eventType;
	}

	/**
	 * Constructor
	 * @param eventType
	 * @param eventData
	 * @param eeh
	 */
	public InternalEvent(final int eventType, final Object eventData, final ExtendedEventHandler eeh)
	{
		this.eventType = eventType;
		this.eventData = eventData;
		// With eeh set, only that handler receives the event.
		this.eeh = eeh;
	}

	/**
	 * Constructor
	 * @param eventType
	 * @param dbLoidHex
	 * @param eventData
	 * @param eeh
	 */
	public InternalEvent(final int eventType, final String dbLoidHex, final Object eventData, final ExtendedEventHandler eeh)
	{
		this.eventType = eventType;
		this.dbLoidHex = dbLoidHex;
		this.eventData = eventData;
		this.eeh = eeh;
	}

	/**
	 * @return event type
	 */
	public int getEventType()
	{
		return eventType;
	}

	/**
	 * @return event data
	 */
	public Object getEventData()
	{
		// For a broadcast the queue replaces this per handler with an array of that handler's
		// registered objects, so read it during the call.
		return eventData;
	}

	/**
	 * @return EOMDB loid hex string to which is referring
	 */
	public String getDbLoidHex()
	{
		return dbLoidHex;
	}
}
