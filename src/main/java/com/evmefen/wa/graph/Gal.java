/*
 * Pairs a vertex with its successor list; add appends an edge and returns the target.
 */
package com.evmefen.wa.graph;

public class Gal {
  public Gv vertex;
  public Ll adj;

  public Gal(Object obj) {
    vertex = new Gv(obj);
  }

  public Gal add(Gal adjacentGal) {
    if (adj == null) 
      adj = new Ll();
    adj.add(new Ln(adjacentGal));
    return adjacentGal;
  }
}
