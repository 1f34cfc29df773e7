package com.evmefen.eom.query;

import EOM.ResultSetHolder;
import EOM.ResultSetItem;
import EOM.ResultSetItemsHolder;

import org.apache.log4j.Logger;

/**
 * Iterates over the items of a query result set.
 *
 */
public class ResultsIterator
{
 static final Logger log = Logger.getLogger("ri");
 private final int NEXTN=20;
 
 ResultSetItemsHolder rsitems;
 ResultSetHolder rsit;
 int itemsCount;
 int used;
 boolean moreToCome=true;
 
 /**
  * rsitems holds the first batch and rsit the remote result set. A null result set means the first
  * batch is the whole result.
  */
 public ResultsIterator(ResultSetItemsHolder rsitems,ResultSetHolder rsit)
 {
  this.rsitems=rsitems;
  this.rsit=rsit;
  if (rsitems.value != null)
  	itemsCount = rsitems.value.length;
  
  /*
   * when rsit contains null, there are no more items coming beyond rsitems
   */
  if (rsit.value == null) {
   moreToCome = false;
   this.rsit = null;   
  }
 }
 /**
  * Returns the number of items found by the query in the result set,
  * -1 if it cannot be determined, 0 if there is no result set.
  */

 public long size()
 {
  if (rsit == null || rsit.value == null) {
   if (rsit != null) return -1;
   return 0;
  }
  
  try
  {
   long sz=rsit.value.get_size();
   return sz;
  }
  catch (Exception ex)
  {
   return -1;
  }
 }
 
 /**
  * returns the next item in the results or null
  */
 public ResultSetItem next() throws Exception
 {
  // When the current batch is used up, up to NEXTN more items are fetched. next_n returning false
  // marks the last batch.
  if (used>=itemsCount && moreToCome)
  {
   moreToCome=rsit.value.next_n(NEXTN,rsitems);
   itemsCount=rsitems.value.length;
   used=0;
  }
 
  if (used<itemsCount)
   return rsitems.value[used++];

  // At the end the remote result set is destroyed, and further calls keep returning null.
  destroy();
  return null;
 }
 
 public void destroy() throws Exception
 {
  used=itemsCount;
  moreToCome=false;
  rsitems=null;
  // rsit is cleared before the remote destroy, so a second destroy does nothing remotely.
  ResultSetHolder t=rsit;
  rsit=null;

  if (t!=null && t.value!=null)
  {
   t.value.destroy();
  }
 }
}
