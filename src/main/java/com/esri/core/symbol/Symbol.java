package com.esri.core.symbol;

import java.io.Serializable;

/**
 * This interface must be implemented by all symbol classes.
 */
public interface Symbol extends Serializable {

  /**
   * Performs a <i>deep</i> copy clone and returns the same.
   */
  public Symbol copy();

  /**
   * Returns the JSON representation of the symbol.
   */
  public String toJson();

}
