package com.evmefen.print;

/**
 * Generic Container
 */
public interface PrxContainer extends PrxBookItem {
  /**
   * returns the array with the children of this item, this array may contain {@link PrxPage}'s and
   * {@link PrxBook}'s.
   */
  public PrxBookItem[] getChildren();
  
  /**
   * return an array with the info of the child items
   */
  public PrxBookItem[] getItems();
  
  /**
   * Return an array with all the PrxPage of this container and sub object. 
   */
  public PrxPage[] getPages();
}
