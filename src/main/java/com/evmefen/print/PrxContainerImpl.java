/*
 * Holds one container node of a print book tree, with its property, parent and child items. Page
 * listing and page counting recurse into nested books. getPages flattens pages from direct items
 * and from each nested book's getPages, caching the result.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;

public class PrxContainerImpl implements PrxContainer {
  protected PropertyImpl prop;
  PrxPage[] pages;
  PrxBookItem[] items;

  PrxContainerImpl parent;

  PrxContainerImpl(PropertyImpl prop, PrxContainerImpl parent) {
    this.prop = prop;
    this.parent = parent;
  }

  public Property getProperty() {
    return prop;
  }

  public PrxContainer getContainer() {
    return parent;
  }

  public PrxBookItem[] getChildren() {
    return items;
  }
  
  public PrxBookItem[] getItems() {
    return items;
  }
  
  /**
   * Cached on first call, so items assigned later are not reflected. With no items an empty array
   * is cached, and children that are neither pages nor books are skipped.
   */
  public PrxPage[] getPages() {
    if(pages == null && items != null) {
      java.util.ArrayList l = new java.util.ArrayList();
      for(int j=0; j<items.length; j++) {
        if(items[j] instanceof PrxPage) {
          l.add(items[j]);
        } else if(items[j] instanceof PrxBook) {
          PrxPage[] a = ((PrxBook)items[j]).getPages();
          for(int k=0; k<a.length; k++) {
            l.add(a[k]);
          }
        }
      }
      l.toArray(pages = new PrxPage[l.size()]);
    } else if(pages == null) {
      pages = new PrxPage[0];
    }
    return pages;
  }

  /**
   * Returns {pages counted, found} and stops at end. Nested books are entered only when follow is
   * true, while other children always add their own count. Example: children [p1, book, p2], end
   * p2, follow false: adds p1's count, skips book, and marks found at p2.
   */
  public int[] countPages(PrxBookItem end, boolean follow) {
    int[] result = new int[]{0, 0};
    PrxBookItem[] ca = getChildren();
    if(ca != null) {
      for(int j=0; j<ca.length; j++) {
        if(ca[j] == end) {
          result[1] = 1;
          break;
        } else {
          if(follow == true || (ca[j] instanceof PrxBook) == false) {
            int[] v = ca[j].countPages(end, follow);
            result[0] += v[0];
            if(v[1] != 0) {
              result[1] = 1;
              break;
            }
          }
        }
      }
    }
    return result;
  }
}
