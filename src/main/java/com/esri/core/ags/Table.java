/*
 * Parses a table entry of a map service from a JSON object into an id and a name, and compares
 * entries by those two values.
 */
package com.esri.core.ags;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains information about a table within a map service.
 * 
 */
public class Table implements Serializable {
  private static final long serialVersionUID = 1L;

  int id;
  String name;

  /**
   * Gets the table ID.
   * 
   * @return Table ID.
   */
  public int getId() {
    return id;
  }

  /**
   * Gets the table name.
   * 
   * @return Name of the table.
   */
  public String getName() {
    return name;
  }

  public static Table fromJson(JsonParser parser) throws JsonParseException {
    Table layer = null;
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Returns null without advancing when the parser is not on an opening brace; the tables loop
      // in MapServiceInfo.fromJson then adds that null to its list.
      return layer;
    }
    layer = new Table();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String property = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(property)) {
        // A missing "id" key leaves the id at 0, which looks the same as a real id of 0.
        layer.id = parser.getIntValue();
      } else if ("name".equals(property)) {
        layer.name = parser.getText();
      } else {
        parser.skipChildren();
      }
    }

    return layer;
  }

  @Override
  public String toString() {
    return "Tables [id=" + id + ", name=" + name + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds id and then name with the multiplier 31; for id 2 and a null name the result is
    // (31*1+2)*31+0 = 1023.
    result = prime * result + id;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Table other = (Table) obj;
    // Compares the same two fields that hashCode uses, so equal tables hash equally.
    if (id != other.id)
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }
}
