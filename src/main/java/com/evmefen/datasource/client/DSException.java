/*
 * Keeps the fault's code, subcode, reason and server exception, and builds the message from them.
 */
package com.evmefen.datasource.client;

/**
 * A SOAP fault returned by the data source server.
 */
public class DSException extends Exception {
	protected String code;
	protected String subcode;
	protected String reason;
	protected String serverExceptionClass;
	protected String serverExceptionMessage;

	public DSException(String code, String subcode, String reason, String serverExceptionClass, String serverExceptionMessage) {
		// Reason "Not found", code "Receiver" and subcode "NoDoc" give "Not found
		// (Receiver/NoDoc)"; the server exception follows only when its class is set.
		super(reason + " (" + code + (subcode != null ? "/" + subcode : "") + ")"
			+ (serverExceptionClass != null ? ": " + serverExceptionClass + ": " + serverExceptionMessage : ""));
		this.code = code;
		this.subcode = subcode;
		this.reason = reason;
		this.serverExceptionClass = serverExceptionClass;
		this.serverExceptionMessage = serverExceptionMessage;
	}
}
