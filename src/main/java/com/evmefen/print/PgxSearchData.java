/*
 * Carries the criteria for Pgx.searchCropInfo: which pgl and content to look in, how to recognise
 * the content item, the image's system metadata and the point unit. The fields are package-private
 * and Pgx reads them directly, bypassing the getters.
 */
package com.evmefen.print;

import com.evmefen.wa.util.SystemMetadata;

public class PgxSearchData {

	String elementId;
	String pglLoid;
	String contentId;
	String contentItemId;
	String contentItemFormat;
	String contentItemType;
	SystemMetadata imageSystemMetadata;
	private String ptUnit;
	/**
	 * Stays 0 until setPtUnit accepts a unit, and searchCropInfo rejects a value of 0.
	 */
	double pointsPerPostScriptPoint;
	
	public String getElementId() {
		return elementId;
	}
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
	public String getPglLoid() {
		return pglLoid;
	}
	public void setPglLoid(String pglLoid) {
		this.pglLoid = pglLoid;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getContentItemId() {
		return contentItemId;
	}
	public void setContentItemId(String contentItemId) {
		this.contentItemId = contentItemId;
	}
	public String getContentItemFormat() {
		return contentItemFormat;
	}
	public void setContentItemFormat(String contentItemFormat) {
		this.contentItemFormat = contentItemFormat;
	}
	public String getContentItemType() {
		return contentItemType;
	}
	public void setContentItemType(String contentItemType) {
		this.contentItemType = contentItemType;
	}
	public String getPtUnit() {
		return ptUnit;
	}
	public double getPointsPerPostScriptPoint() {
		return pointsPerPostScriptPoint;
	}
	/**
	 * Only non-empty names known to PointUnits are accepted; on rejection false is returned and
	 * both fields keep their old values. Example: "cicero" stores about 0.938, that is
	 * DIDOT_POINTS_PER_MM divided by PS_POINTS_PER_MM.
	 */
	public boolean setPtUnit(String ptUnit) {
		if (PointUnits.isValidUnit(ptUnit)) {
			this.ptUnit = ptUnit;
			pointsPerPostScriptPoint = PointUnits.getPointsPerPostScriptPoint(ptUnit);
			return true;
		}
		return false;
	}
	public SystemMetadata getImageSystemMetadata() {
		return imageSystemMetadata;
	}
	public void setImageSystemMetadata(SystemMetadata imageSystemMetadata) {
		this.imageSystemMetadata = imageSystemMetadata;
	}
	
}
