/*
 * Holds product fields read from the productInfo node of system metadata, taken either as a parsed
 * object or as raw attribute text. getIssueDate turns the stored text into a Date on demand.
 */
package com.evmefen.print;

import com.evmefen.wa.util.SystemMetadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class ProductInfoImpl implements ProductInfo {
	
	String name;
	String section;
	String issue;
	String issueDateString;
	Date issueDate;
	String edition;
	public String getName() {
		return name;
	}
	public String getSection() {
		return section;
	}
	public String getIssue() {
		return issue;
	}
	public String getIssueDateString() {
		return issueDateString;
	}
	/**
	 * Parses only an eight-character string, as yyyyMMdd in UTC, and does so on every call; any
	 * other length or a failed parse returns the last stored value, which is null until a parse
	 * succeeds.
	 */
	public Date getIssueDate() {
		if (issueDateString != null && issueDateString.length() == 8) {
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				issueDate = df.parse(issueDateString);
			} catch (Exception ex) {
				// ignore
			}
		}
		return issueDate;
	}
	public String getEdition() {
		return edition;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setIssueDateString(String issueDateString) {
		this.issueDateString = issueDateString;
	}
	
	/**
	 * Parses the raw attribute text into SystemMetadata and then reads it through the other
	 * constructor.
	 */
	public ProductInfoImpl(String systemAttributes) {
		this(new SystemMetadata(systemAttributes));
		
	}
	/**
	 * Null metadata or a missing productInfo node leaves every field null.
	 */
	public ProductInfoImpl(SystemMetadata smeta) {
		if (smeta != null) {
			Node pi = smeta.getNode(null, "productInfo");
			if (pi != null) {
				name = smeta.getStringValue(pi, "name");
				section = smeta.getStringValue(pi, "section");
				issue = smeta.getStringValue(pi, "issue");
				issueDateString = smeta.getStringValue(pi, "issueDate");
				edition = smeta.getStringValue(pi, "edition");
			}
		}
	}
}
