/*
 * Directed edge between two vertices with an optional label; dfsEdge builds these for tree edges.
 */
package com.evmefen.wa.graph;

public class Ge {
  public Gv from;
  public Gv to;
  public Object edgeLabel;

  public Ge(Gv from, Gv to) {
    super();
    this.from = from;
    this.to = to;
  }

  public Ge(Gv from, Gv to, Object edgeLabel) {
    super();
    this.from = from;
    this.to = to;
    this.edgeLabel = edgeLabel;
  }
}
