package com.evmefen.eom.events;

/**
 * Interface for Extended Event Handler
 */
public interface ExtendedEventHandler extends EomEventHandler
{
	/**
	 * Extended event handler method: User handle method for enveloped event
	 * @param internalEvent
	 */
	public void handleInternalEvent(InternalEvent internalEvent);
}
