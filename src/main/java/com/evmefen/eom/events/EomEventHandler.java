/*
 * Callback for received ext_event notifications, plus event-type names; ET_LOCAL_DOMAIN and
 * ET_ALL_LOCAL share one value.
 */
package com.evmefen.eom.events;

import EMEC.ext_event;

public interface EomEventHandler {

	static final String ET_ALL = "eom";
	static final String ET_ALL_ALL = "*";
	static final String ET_LOCAL_DOMAIN = "_local";
	static final String ET_ALL_LOCAL = "_local";
    static final String ET_SEND_MESSAGE = "eom.send_message";
    
    public void handle(ext_event event);
}
