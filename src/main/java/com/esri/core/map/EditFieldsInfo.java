/*
 * Holds the names of the fields that record who created or edited a feature and when, plus a realm
 * string, all parsed from one JSON object. The private constructor means instances come only from
 * fromJson.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EditFieldsInfo {
  private String creatorField;
  private String creationDateField;
  private String editorField;
  private String editDateField;
  private String realm;

  private EditFieldsInfo() {
    
  }
  
  public String getCreatorField() {
    return creatorField;
  }

  public String getCreationDateField() {
    return creationDateField;
  }

  public String getEditorField() {
    return editorField;
  }

  public String getEditDateField() {
    return editDateField;
  }

  public String getRealm() {
    return realm;
  }

  /**
   * Returns null when the parser is not at an object start. Otherwise each known key sets its
   * field from the value's text, and any key missing from the input leaves its field null.
   */
  public static EditFieldsInfo fromJson(JsonParser parser) {
    EditFieldsInfo editFieldsInfo = null;
    if (!JsonGeneratorUtil.isObjectStart(parser))
      return null;

    editFieldsInfo = new EditFieldsInfo();

    // Each iteration reads a key, then steps to its value before dispatching.
    for (JsonToken t; (t = parser.nextToken()) != JsonToken.END_OBJECT;) {
    
      String name = parser.getCurrentName();
    
      // advance to the value token
      t = parser.nextToken();
    
      if (name.equals("creationDateField")) {
        editFieldsInfo.creationDateField = parser.getText();
        continue;
      }
    
      if (name.equals("creatorField")) {
        editFieldsInfo.creatorField = parser.getText();
        continue;
      }
    
      if (name.equals("editDateField")) {
        editFieldsInfo.editDateField = parser.getText();
        continue;
      }   
    
      if (name.equals("editorField")) {
        editFieldsInfo.editorField = parser.getText();
        continue;
      }
      
      if (name.equals("realm")) {
        editFieldsInfo.realm = parser.getText();
        continue;
      }   
      
      // For unrecognized keys, skipChildren steps over a nested object or array, so the next
      // nextToken lands on a key again.
      parser.skipChildren();
    }

    return editFieldsInfo;
  }

  @Override
  public String toString() {
    return "EditFieldsInfo [CreatorField=" + creatorField + ", CreationDateField=" + creationDateField 
        + ", EditorField=" + editorField + ", EditDateField=" + editDateField + ", Realm=" + realm + "]";
  }
}
