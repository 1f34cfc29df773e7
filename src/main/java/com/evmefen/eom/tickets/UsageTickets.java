package com.evmefen.eom.tickets;

/**
 * A UsageTickets object is a special container for UsageTicket objets,
 * It offers access get, add and delete facilities.
 * 
 */
public interface UsageTickets {

	/**
	 * getAll method.
	 * 
	 * @return an array containing all the tickets.
	 */
	UsageTicket[] getAll ();

	/**
	 * getById method.
	 * 
	 * @param id external alphanumerical containing integer id.
	 * @return the ticket with the given id or null if not present.
	 */
	UsageTicket getById (String id);

	/**
	 * getByType method.
	 * 
	 * @param type type definition.
	 * @return an array of tickets with the given type.
	 */
	UsageTicket[] getByType (String type);

	/**
	 * getByTypeAndSelector method.
	 * 
	 * @param type type definition.
	 * @param selector selector to be applied to each ticket.
	 * @return an array of the selected tickets.
	 */
	UsageTicket[] getByTypeAndSelector (String type, String selector);

	/**
	 * add method.
	 * 
	 * @param ticket UsageTicket to be added.
	 */
	void add (UsageTicket ticket);

	/**
	 * remove method.
	 * 
	 * @param ticket UsageTicket reference.
	 */
	void remove (UsageTicket ticket);

	/**
	 * remove a ticket array based on the type constraint
	 * 
	 * @param type the type constraint (null to remove all) 
	 * @return the removed array
	 */
	UsageTicket[] removeByType (String type);
	
}	//	UsageTickets
