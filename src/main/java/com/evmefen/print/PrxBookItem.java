package com.evmefen.print;

/**
 * A page or container in the book tree. countPages lets a caller find how many pages come before a
 * given item.
 */
public interface PrxBookItem extends GenericItem {
  // attributes
  public PrxContainer getContainer();
  /**
   * counts the pages in the children of this item until the given item is found.
   * @param end the item to be found, the search is done until find this item.
   * @param follow indicates if the children of the {@link PrxBook}'s should be 
   *              looped to count the sub-pages
   * @return an array of 2 value, the first is the number of pages before the item, the second
   *         is 1 if the item was found.
   */
  public int[] countPages(PrxBookItem end, boolean follow);
}
