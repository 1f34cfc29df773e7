/*
 * Registers or deregisters one event handler for the send-message event type on every recipient
 * that a message for the current session user can target. Those targets are the user, each group
 * returned by the user's list_groups, and the group named Everyone when the user administration
 * service returns one. Both methods walk the same targets in the same order, so deregisterForMail
 * undoes what registerForMail did. Exceptions propagate to the caller, and registrations made
 * before a failing call stay in place.
 */
package com.evmefen.eom.events;

import EOM.Group;
import EOM.GroupItem;
import EOM.User;
import EOM.UserAdmin;
import EOM.UserAdminHelper;

import com.evmefen.wa.util.EomDb;

import org.apache.log4j.Logger;

public class EventsHelper {
	
    private static final byte LL_NONE = 0;
    private static final byte LL_ERROR = 1;
    private static final byte LL_DEBUG = 2;
    private static final byte LL_TRACE_ERROR = 3;
    private static final byte LL_TRACE = 4;
    /**
     * With LL at LL_DEBUG, the error and debug switches are on and both trace switches are off.
     */
    private static final byte LL = LL_DEBUG;


    private static final boolean LOG_ERROR = LL >= LL_ERROR;
    private static final boolean LOG_DEBUG = LL >= LL_DEBUG;
    private static final boolean LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
    private static final boolean LOG_TRACE = LL >= LL_TRACE;

    private static final Logger log = Logger.getLogger("evh");


    public static void registerForMail(EomDb db, EomEventHandler handler, EventsManager eventsManager) throws Exception {
        User user = db.session.myself();
        // The session's own user is registered first, before any group lookup.
        eventsManager.registerHandler(handler, EomEventHandler.ET_SEND_MESSAGE, user);
        if (LOG_DEBUG && log.isDebugEnabled())
            log.debug("registerForMail: user: " + user.get_name());

        // Each group the user belongs to is registered through the reference held by its
        // GroupItem.
        GroupItem[] groups = user.list_groups();
        for (int j = 0; j < groups.length; ++j) {
            eventsManager.registerHandler(handler, EomEventHandler.ET_SEND_MESSAGE, groups[j].reference);
            if (LOG_DEBUG && log.isDebugEnabled())
                log.debug("registerForMail: group: " + groups[j].info.name);
        }
        // The user administration service is resolved by its initial reference name and narrowed
        // to UserAdmin.
        UserAdmin ua = UserAdminHelper.narrow(db.session.resolve_initial_references ("UserAdmin"));
        Group everyone = ua.get_group("Everyone");
        // Everyone is skipped when get_group returns null.
        if (everyone != null) {
            eventsManager.registerHandler(handler, EomEventHandler.ET_SEND_MESSAGE, everyone);
            if (LOG_DEBUG && log.isDebugEnabled())
                log.debug("registerForMail: group: Everyone");
        }
    }

    /**
     * Undoes registerForMail for the same user, groups and Everyone, which are looked up again
     * rather than remembered.
     */
    public static void deregisterForMail(EomDb db, EomEventHandler handler, EventsManager eventsManager) throws Exception {
        User user = db.session.myself();
        eventsManager.deregisterHandler(handler, EomEventHandler.ET_SEND_MESSAGE, user);
        if (LOG_DEBUG && log.isDebugEnabled())
            log.debug("deregisterForMail: user: " + user.get_name());

        GroupItem[] groups = user.list_groups();
        for (int j = 0; j < groups.length; ++j) {
            eventsManager.deregisterHandler(handler, EomEventHandler.ET_SEND_MESSAGE, groups[j].reference);
            if (LOG_DEBUG && log.isDebugEnabled())
                log.debug("deregisterForMail: group: " + groups[j].info.name);
        }
        UserAdmin ua = UserAdminHelper.narrow(db.session.resolve_initial_references ("UserAdmin"));
        Group everyone = ua.get_group("Everyone");
        if (everyone != null) {
            eventsManager.deregisterHandler(handler, EomEventHandler.ET_SEND_MESSAGE, everyone);
            if (LOG_DEBUG && log.isDebugEnabled())
                log.debug("deregisterForMail: group: Everyone");
        }
    }
}
