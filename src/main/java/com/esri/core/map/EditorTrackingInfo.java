/*
 * Holds four editor tracking and ownership flags parsed from a JSON object; the getters only
 * report the stored values and change nothing.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EditorTrackingInfo {
  /**
   * Each flag stays false when its key is missing from the input.
   */
  private boolean editorTrackingEnabled;
  private boolean ownershipAccessControlEnabled;
  private boolean othersUpdateAllowed;
  private boolean othersDeleteAllowed;
  
 
  public boolean enableEditorTracking(){
    return editorTrackingEnabled;
  }
  
  public boolean enableOwnershipAccessControl(){
    return ownershipAccessControlEnabled;  
  }
  
  public boolean allowOthersToUpdate(){
    return othersUpdateAllowed;
  }
  
  public boolean allowOthersToDelete(){
    return othersDeleteAllowed;
  }

  /**
   * Returns null unless the current token is START_OBJECT. Each recognized key sets its flag from
   * the boolean value token; e.g. {"enableEditorTracking":true} yields editor tracking true and
   * the other three flags false.
   */
  public static EditorTrackingInfo fromJson(JsonParser parser)
      throws JsonParseException {
    EditorTrackingInfo etInfo = null;

    JsonToken t = parser.getCurrentToken();
    if (t != JsonToken.START_OBJECT)
      return null;

    etInfo = new EditorTrackingInfo();

    while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {

      String name = parser.getCurrentName();

      // advance to the value token
      t = parser.nextToken();

      if ("enableEditorTracking".equals(name)) {
        etInfo.editorTrackingEnabled = parser.getBooleanValue();
      } else if ("enableOwnershipAccessControl".equals(name))
        etInfo.ownershipAccessControlEnabled = parser
            .getBooleanValue();
      else if ("allowOthersToUpdate".equals(name))
        etInfo.othersUpdateAllowed = parser.getBooleanValue();
      else if ("allowOthersToDelete".equals(name))
        etInfo.othersDeleteAllowed = parser.getBooleanValue();
      else
        parser.skipChildren();
    }
   
    return etInfo;
  }
}
