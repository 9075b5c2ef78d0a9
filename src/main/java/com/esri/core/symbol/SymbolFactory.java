package com.esri.core.symbol;

import org.codehaus.jackson.JsonParser;

/**
 * Interface for factory creating Symbol objects during Json deserialization.
 *
 */
public interface SymbolFactory {
  /**
   * Builds a Symbol from JSON read through the given parser.
   */
  public Symbol getSymbol(JsonParser jsonParser);
}
