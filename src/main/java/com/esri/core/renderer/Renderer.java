package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Defines a renderer interface providing symbol for feature in map. The
 * specification is encoded in JSON.
 */
public interface Renderer extends Serializable {

  /**
   * Returns a symbol for a feature if any.
   * 
   * @param feature
   *          feature to symbolize
   * @return Symbol
   */
  public Symbol getSymbol(Feature feature);

  /**
   * Returns the server JSON representation of this object.
   * 
   * @return The JSON representation of this object understood by the server.
   */

  public String toJson();

}
