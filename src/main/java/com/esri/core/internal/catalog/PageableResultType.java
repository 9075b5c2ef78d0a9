/*
 * Contract for ResultCursor element types: fill from one JSON object, then order against another
 * instance.
 */
package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public interface PageableResultType {
  public <T extends PageableResultType> int compare(T object);
  public boolean fromJson(JsonParser parser,Filter filter,Catalog catalog) throws JsonParseException;
}
