package com.evmefen.dtx;

/**
 * A content item declared in a .dtx file: its content type and its name.
 */
public class DtxContentItem {
	String contentType;
	String name;

	public DtxContentItem(String contentType) {
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
