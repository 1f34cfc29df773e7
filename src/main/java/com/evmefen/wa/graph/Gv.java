/*
 * Vertex payload plus scratch fields that Graph traversals reset and overwrite.
 */
package com.evmefen.wa.graph;

public class Gv {
  public Object obj;
  public int dfi;
  public int q;
  public boolean stacked;
  public Gv(Object obj) {
    this.obj = obj;
  }
}
