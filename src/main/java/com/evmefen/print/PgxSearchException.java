/*
 * Checked exception for unusable search input, built from either a message or a wrapped cause.
 */
package com.evmefen.print;

public class PgxSearchException
extends Exception {

	public PgxSearchException(String message) {
		super(message);
	}
	public PgxSearchException(Throwable t) {
		super(t);
	}
}
