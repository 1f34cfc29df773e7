/*
 * List node with a payload and an optional edge label; equality and hash use only the payload, so
 * nodes with equal payloads match whatever their label or position.
 */
package com.evmefen.wa.graph;

public class Ln {
  public Ln next;
  public Ln prev;
  public Object obj;
  public Object edgeLabel;

  public Ln(Object obj) {
    this.obj = obj;
  }

  public Ln(Object obj, Object edgeLabel) {
    this.obj = obj;
    this.edgeLabel = edgeLabel;
  }
  
  @Override
  public int hashCode() {
    if (obj != null) 
      return obj.hashCode();
    return 0;
  }

  @Override
  public boolean equals(Object otherObj) {
    if (otherObj != null && otherObj instanceof Ln) {
      Ln other = (Ln)otherObj;
      // Unequal when exactly one payload is null or both differ.
      if (obj != null && other.obj == null || 
          obj == null && other.obj != null ||
          obj != null && other.obj != null && !obj.equals(other.obj))
        return false;
      return true;
    }
    return false;
  }
}
