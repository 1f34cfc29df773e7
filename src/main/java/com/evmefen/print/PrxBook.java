/*
 * Declares a print book container exposing its id and name.
 */
package com.evmefen.print;

public interface PrxBook extends PrxContainer {
  // attributes
  public String getId();
  public String getName();
}
