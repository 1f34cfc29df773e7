/*
 * Declares read access to a product's name, section, issue, edition and issue date, the date both
 * as text and as a Date.
 */
package com.evmefen.print;

import java.util.Date;

public interface ProductInfo {
	
	public String getName();
	public String getSection();
	public String getIssue();
	public String getIssueDateString();
	public Date getIssueDate();
	public String getEdition();

}
