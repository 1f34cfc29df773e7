/*
 * Pairs a pgl loid with a content id; Pgx.searchCropInfo compares both with the search data to
 * decide whether a pgl is searched.
 */
package com.evmefen.print;

public class PgxPglReference {

	String pglLoid;
	String contentId;
	public PgxPglReference(String pglLoid, String contentId) {
		this.pglLoid = pglLoid;
		this.contentId = contentId;
	}
	public String getContentId() {
		return contentId;
	}
	public String getPglLoid() {
		return pglLoid;
	}
}
