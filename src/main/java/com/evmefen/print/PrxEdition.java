package com.evmefen.print;

import EOM.ObjectInfo;
import EOM._Object;

import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

public interface PrxEdition {

  public ProductInfo getProductInfo();

  public String getId();

  public String getName();
  
  /**
   * return the name concatenated with its stars
   */
  public String getNameWithStars();

  public String getStars();
  
  public int getStarsNumber();
  
  public String getEditionPath();

  public PrxBook[] getBooks();

  public PrxPage[] getPages();

  public PrxBook getBook(String key);

  public PrxPage getPage(String key);
  
  public PrxPage getPageByIndex(int pageIndex);

  /**
   * Child editions of this edition, walked depth-first by Prp.getEditions; a null or empty result
   * means a leaf.
   */
  public PrxEdition[] getDerivedEditions();

  /**
   * loads the PGL links of this edition
   */
  public void loadPglLinks() throws Exception;

  /**
   * loads the pages of this edition
   */
  public void loadPages(boolean pageLoad) throws Exception;

  /**
   * loads the pages of this edition if it wasn't done before.
   */
  public void loadPagesIfNotDone(boolean pageLoad) throws Exception;

  /**
   * loads the pages and links of this edition if it wasn't done before,
   * and returns all the PrxPage's of this edition.
   */
  public PrxPage[] getPagesAndLinks() throws Exception;

  /**
   * return all the print products linked with this edition
   */
  public Prp[] getPrintProducts() throws Exception;

  /**
   * returns the first print product linked with this edition
   */
  public Prp getPrintProduct() throws Exception;

  public EomDb getEomDb();

  public ObjectInfo getInfo() throws Exception;
  
  public _Object getObject();

  public Property getEditionProperty();
}
