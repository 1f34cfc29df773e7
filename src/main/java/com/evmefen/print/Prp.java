/*
 * Declares access to a print product's grid and page-accessory references, its channel, its
 * editions by several lookups, its product info, its database and its object info.
 */
package com.evmefen.print;

import EOM.ObjectInfo;

import com.evmefen.wa.util.EomDb;

public interface Prp {
	
	public String getGridHref();
	public String getPageAccessoriesHref();
	public String getChannel();
	public PrxEdition[] getTopLevelEditions();
	public PrxEdition[] getEditions();
	public PrxEdition getEdition(String editionName);
	public PrxEdition getEditionByName(String layoutName);
	public ProductInfo getProductInfo();

	public EomDb getEomDb();
	public ObjectInfo getInfo()
	throws Exception;
}
