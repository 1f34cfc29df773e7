/*
 * Keeps tickets in two indexes that must stay in step: a type-keyed map to arrays in add order,
 * and an insertion-ordered map from decimal id strings. The add methods write both indexes, and
 * the removal methods clear both. getByTypeAndSelector filters one type's array with an XPath
 * boolean evaluated on each ticket's data tree.
 */
package com.evmefen.eom.tickets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.jaxen.BaseXPath;
import org.jaxen.XPath;

/**
 * tickets container implementation.
 * 
 */
public class UsageTicketsImpl implements UsageTickets {

    /** trace switch. */
    static final boolean TRACE = false;

	static final Logger log = Logger.getLogger ("tickets");

	/**
	 * Arrays here are replaced by new copies on every add or remove, never resized in place.
	 */
	HashMap typeToTickets = new HashMap ();
	/**
	 * Keys are Integer.toString(id), e.g. id 42 gives "42"; a later ticket with the same id
	 * replaces the earlier entry here, while both stay in the type array.
	 */
	LinkedHashMap idToTicket = new LinkedHashMap ();

	/**
	 * getAll method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#getAll()
	 */
	public UsageTicket[] getAll () {
		Collection coll = idToTicket.values ();
		return (UsageTicket[]) coll.toArray (new UsageTicket[coll.size ()]);
	}	//	getAll

	/**
	 * getById method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#getById(java.lang.String)
	 */
	public UsageTicket getById (String id) {
		// The key must match the decimal form exactly, so "042" does not find id 42.
		return (UsageTicket) idToTicket.get (id);
	}	//	getById

	/**
	 * getByType method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#getByType(java.lang.String)
	 */
	public UsageTicket[] getByType (String type) {
		// Returns the stored array itself, or null for an unknown type.
		return (UsageTicket[]) typeToTickets.get (type);
	}	//	getByType

	/**
	 * getByTypeAndSelector method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#getByTypeAndSelector(java.lang.String, java.lang.String)
	 */
	public UsageTicket[] getByTypeAndSelector (String type, String selector) {
		UsageTicket[] all = (UsageTicket[]) typeToTickets.get (type);
		UsageTicket[] ta = null;
		if (all != null) {
			try {
				// The selector is compiled once per call; a syntax error is caught below and the
				// result stays null.
				XPath xp = new BaseXPath (selector, new UsageTicketImpl.TicketNavigator ());
				UsageTicket[] nta;
				for (int j = 0; j < all.length; j++) {
					if (xp.booleanValueOf (((UsageTicketImpl) all[j]).data)) {
						// No match leaves ta null rather than an empty array, and an exception
						// partway returns the matches gathered so far.
						if (ta == null) {
							ta = new UsageTicket[1];
						}
						else {
							nta = new UsageTicket[ta.length + 1];
							System.arraycopy (ta, 0, nta, 0, ta.length);
							ta = nta;
						}
						ta[ta.length - 1] = all[j];
					}
				}
			}
			catch (Exception ex) {
				log.error ("getByTypeAndSelector: type: " + type + " selector: " + selector, ex);
			}
		}
		return ta;
	}	//	getByTypeAndSelector

	/**
	 * add method.
	 * 
	 * @param obj UsageTicket object.
	 */
	public void add (UsageTicket obj) {
		// Any ticket that is not a UsageTicketImpl fails this cast with ClassCastException.
		add ((UsageTicketImpl) obj);
	}

	/**
	 * add method.
	 * 
	 * @param ticket ticket to be added.
	 */
	void add (UsageTicketImpl ticket) {
		UsageTicket[] nta;
		UsageTicket[] ta = (UsageTicket[]) typeToTickets.get (ticket.type);
		if (ta == null) {
			ta = new UsageTicket[1];
		}
		else {
			// For a third ticket of a type, this copies two entries and stores the new one at
			// index 2.
			nta = new UsageTicket[ta.length + 1];
			System.arraycopy (ta, 0, nta, 0, ta.length);
			ta = nta;
		}
		ta[ta.length - 1] = ticket;
		typeToTickets.put (ticket.type, ta);
		idToTicket.put (Integer.toString (ticket.id), ticket);
	}	//	add

	/**
	 * remove method.
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#remove(com.evmefen.eom.tickets.UsageTicket)
	 */
	public void remove (UsageTicket obj) {
		idToTicket.remove (Integer.toString (obj.getId ()));
		UsageTicket[] nta;
		UsageTicket[] ta = (UsageTicket[]) typeToTickets.get (obj.getType ());
		if (ta != null) {
			for (int j = 0; j < ta.length; j++) {
				if (ta[j] == obj) {
					// With length 3 and j = 1, ta[0] is copied, then ta[2] moves to slot 1;
					// removing the last one leaves an empty array mapped, not null.
					nta = new UsageTicket[ta.length - 1];
					if (j > 0) {
						System.arraycopy (ta, 0, nta, 0, j);
					}
					if (j < ta.length - 1) {
						System.arraycopy (ta, j + 1, nta, j, ta.length - 1 - j);
					}
					typeToTickets.put (obj.getType (), nta);
					break;
				}
			}
		}
	}	//	remove

	/**
	 * remove all ticket array based on the type constraint
	 * 
	 * @see com.evmefen.eom.tickets.UsageTickets#removeByType(java.lang.String)
	 */
	public UsageTicket[] removeByType (String type) {
		UsageTicket[] ta;
		if (type != null) {
			ta = (UsageTicket[]) typeToTickets.remove (type);
			if (ta != null) {
				for (int j = 0; j < ta.length; j++) {
					idToTicket.remove (Integer.toString (ta[j].getId ()));
				}
			}
		}
		else {
			// With a null type, the result is built from the id map, so a ticket whose id entry
			// was replaced is not returned.
			ta = getAll ();
			typeToTickets.clear ();
			idToTicket.clear ();
		}
		return ta;
	}	//	removeByType

}	//	UsageTicketsImpl
