/*
 * Turns a vertex payload into the node name that createDotGraph quotes.
 */
package com.evmefen.wa.graph;

public interface LabelExtractor {
  public String extractLabel(Object obj);
}
