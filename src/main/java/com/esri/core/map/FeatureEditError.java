/*
 * Carries an integer error code and a description for a failed feature edit, built either directly
 * or by fromJson from a JSON object with "code" and "description" keys.
 */
package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureEditError implements Serializable {
  private static final long serialVersionUID = 1L;
  int code;
  String description;
  
  /**
   * Package-visible no-argument constructor for fromJson, which fills the fields as it reads them.
   */
  FeatureEditError() {}
    
  public FeatureEditError(int code, String description) {
    this.description = description;
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }
  public String getDescription() {
    return description;
  }
  /**
   * Returns null unless at START_OBJECT. A missing code stays 0 and a missing description stays
   * null; other keys are skipped.
   */
  public static FeatureEditError fromJson(JsonParser parser) throws JsonParseException {
    FeatureEditError retVal = null;

    JsonToken t = parser.getCurrentToken();
    if (t != JsonToken.START_OBJECT)
      return null;

    retVal = new FeatureEditError();

    while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {

      String name = parser.getCurrentName();

      // advance to the value token
      t = parser.nextToken();

      if ("code".equals(name))
        retVal.code = parser.getIntValue();
      else if ("description".equals(name))
        retVal.description = parser.getText();
      else parser.skipChildren();
    }

    return retVal;    
  }
  
  @Override
  public String toString() {
    return "FeatureEditError [code=" + code + ", description=" + description + "]";
  }
}
