package com.evmefen.eom.events;

import EMEC.db_id;

import EOM._Object;

import com.evmefen.wa.util.EomObjectId;

import org.apache.log4j.Logger;

/**
 * Handler data
 */
class HandlerData
{
	private static final Logger log = Logger.getLogger("hd");
	final boolean TRACE = false;

	/** handler */
	EomEventHandler handler;
	/** domain */
	String domainName;
	/** name */
	String eventName;
	/** type */
	String eventType;
	/** eomobject */
	_Object obj;
	/** eomObjectId */
	EomObjectId eomObjectId;
	/** special db_id */
	db_id dbid;
	/** special db_id as string */
	String dbidStr;
	/** special case id */
	int specialId;

	/**
	 * Constructor
	 * @param handler
	 * @param dbid
	 */
	HandlerData(final EomEventHandler handler, final db_id dbid)
	{
		this.handler = handler;
		this.dbid = dbid;
	}

	/**
	 * Constructor
	 * @param handler
	 * @param eventType
	 * @param eomObjectId
	 * @param obj
	 * @param viewFlags
	 */
	HandlerData(final EomEventHandler handler, final String eventType, final EomObjectId eomObjectId, final _Object obj,
			final int viewFlags)
	{
		this.handler = handler;
		this.eomObjectId = eomObjectId;
		this.obj = obj;
		// Requires a non-null eomObjectId.
		this.dbid = new db_id(eomObjectId.getDbLoidHex(), viewFlags);

		String[] typesa;

		if (eventType != null)
		{
			// The limit -1 keeps trailing empty parts, e.g. "Mail." gives domain "mail" and an
			// empty name that becomes "*". Parts after the second are ignored.
			typesa = eventType.split("\\.", -1);

			int count = typesa.length;

			if (count > 0)
			{
				domainName = typesa[0].toLowerCase().intern();
			}

			if (count > 1)
			{
				eventName = typesa[1].toLowerCase().intern();
			}
		}

		if (domainName == null || domainName.length() == 0)
		{
			domainName = "*";
		}

		if (eventName == null || eventName.length() == 0)
		{
			eventName = "*";
		}

		this.eventType = (domainName + '.' + eventName).intern();
	}

	/**
	 * Constructor
	 * @param handler
	 * @param eomObjectId
	 * @param reploid
	 * @param specialId
	 * @param viewFlags
	 */
	HandlerData(final EomEventHandler handler, final EomObjectId eomObjectId, final String reploid, final int specialId,
			int viewFlags)
	{
		this.handler = handler;
		this.eomObjectId = eomObjectId;

		this.specialId = specialId;
		domainName = "*";
		eventName = "*";

		// reploid must have at least one character; the first one is dropped.
		String name = reploid.substring(1).toLowerCase().intern();

		// Ids 0 and 1 match on domain or event name and ignore view flags; ids 2 and 3 also need a
		// common view flag bit; other ids keep both names as "*".
		switch (specialId)
		{
		case 0:
			viewFlags = 0;
			// fall through

		case 2:
			domainName = name;
			break;

		case 1:
			viewFlags = 0;
			// fall through

		case 3:
			eventName = name;
			break;
		}

		this.dbid = new db_id(reploid, viewFlags);
		this.dbidStr = reploid + viewFlags;
	}

	/**
	 * Filter for domain and name
	 * @param domainName
	 * @param eventName
	 * @return
	 */
	boolean filter(final String domainName, final String eventName)
	{
		// Arguments must be interned, since this compares with ==. A "*" stored here matches any
		// incoming value, while an incoming "*" matches only a stored "*".
		return this.domainName == domainName && this.eventName == "*" || this.domainName == "*" && this.eventName == "*"
				|| this.domainName == domainName && this.eventName == eventName || this.domainName == "*"
				&& this.eventName == eventName;
	}

	/**
	 * Accept Special Event for domain and event name
	 * @param domainName
	 * @param eventName
	 * @param viewFlags
	 * @return
	 */
	boolean acceptSpecialEvent(final String domainName, final String eventName, final int viewFlags)
	{
		switch (specialId)
		{
		case 0:
			return this.domainName == domainName;

		case 1:
			return this.eventName == eventName;

		case 2:
			return this.domainName == domainName && (dbid.view_flags & viewFlags) != 0;

		case 3:
			return this.eventName == eventName && (dbid.view_flags & viewFlags) != 0;

		case 4:
			// Id 4 matches on view flags alone.
			return (dbid.view_flags & viewFlags) != 0;

		default:
			return false;
		}
	}
}
