/*
 * Contract for one parsed resource: fromJson reads it from the parser, given the caller's outSR
 * value.
 */
package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public interface Result {

  public void fromJson(JsonParser jsonParser, int outSR) throws JsonParseException;
}
