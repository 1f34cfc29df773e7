package com.evmefen.eom.query;

import EOM.ResultSet;
import EOM.ResultSetHolder;
import EOM.ResultSetItem;
import EOM.ResultSetItemsHolder;

import org.apache.log4j.Logger;

/**
 * Iterates over the items of a query result set, allowing to restart
 * from a given offset.
 *
 */
public class ResultsIteratorRestartable
{
 static final Logger log = Logger.getLogger("ri");

 private final int NEXTN=20;
 
 ResultSetItemsHolder rsitems;
 ResultSetHolder rsit;
 int itemsCount;
 int used;
 boolean moreToCome=true;
 
 public ResultsIteratorRestartable(ResultSetItemsHolder rsitems,ResultSetHolder rsit)
 {
  this.rsitems=rsitems;
  this.rsit=rsit;
  if (rsitems.value != null)
  	itemsCount = rsitems.value.length;
  // The holder is kept even when its value is null, so size and setCurrent can test it.
  if (rsit.value == null) {
   moreToCome = false;   
  }
 }
 
 /**
  * Returns the number of items found by the query in the result set,
  * -1 if it cannot be determined; without a result set, the number of
  * items already received.
  */

 public int size()
 {
  if (rsit.value != null)
  {
   try
   {
    int sz=rsit.value.get_size();
    return sz;
   }
   catch (Exception ex)
   {
    return -1;
   }
  }
  // Without a remote result set, the size is the number of items already received.
  return itemsCount;
 }

 public void setCurrent(int offset) throws Exception
 {
  // With a remote set, the server position moves and the local batch is dropped, so the next call
  // fetches from offset. Otherwise the offset indexes the items already received.
  if (rsit.value != null) {
    rsit.value.set_current(offset);
    moreToCome = true;
    itemsCount = 0;
    used = 0;
  } else if (rsitems.value != null) {
  	used = offset;
  }
 }
 
 /**
  * returns the next item in the results or null
  */
 public ResultSetItem next() throws Exception
 {
  if (used>=itemsCount && moreToCome)
  {
   moreToCome=rsit.value.next_n(NEXTN,rsitems);
   itemsCount=rsitems.value.length;
   used=0;
  }
 
  if (used<itemsCount)
   return rsitems.value[used++];

  // Reaching the end does not destroy the result set, so setCurrent can still restart. Call
  // destroy explicitly.
  return null;
 }
 
 public void destroy() throws Exception
 {
  used=itemsCount;
  moreToCome=false;
  // Clears the values inside the holders the caller passed in, not just this object's references.
  rsitems.value=null;
  ResultSet t=rsit.value;
  rsit.value=null;

  if (t!=null)
  {
   t.destroy();
  }
 }
}
