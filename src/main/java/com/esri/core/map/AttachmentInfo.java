package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**Encapsulates information pertaining to an attachment for a specific feature layer
 * and object ID.
 */
public class AttachmentInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Fields are package-private so fromJson can fill them directly; keys absent from the JSON leave
   * 0 or null.
   */
  long id;
  String contentType;
  long size;
  String name;
  
  public long getId() {
    return id;
  }
  public String getContentType() {
    return contentType;
  }
  public long getSize() {
    return size;
  }
  public String getName() {
    return name;
  }
  
  /**
   * Returns an AttachmentInfo created by parsing the given JSON attachment info.
   * @param parser the parser positioned at the start of the attachment info object
   * @return the parsed attachment info, or null if the parser is not at an object start
   * @throws JsonParseException
   */
  public static AttachmentInfo fromJson(JsonParser parser) throws JsonParseException {
    // Returns null unless the parser is on START_OBJECT; on success the parser is left on that
    // object's END_OBJECT.
    AttachmentInfo attInfo = null;

    JsonToken t = parser.getCurrentToken();
    if (t != JsonToken.START_OBJECT)
      return null;

    attInfo = new AttachmentInfo();

    // Each pass reads a field name, then steps to its value. Unknown keys go through skipChildren
    // so nested objects or arrays are consumed whole and the loop stays on field names.
    while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {

      String name = parser.getCurrentName();

      // advance to the value token
      t = parser.nextToken();

      if ("id".equals(name))
        attInfo.id = parser.getLongValue();
      else if ("contentType".equals(name))
        attInfo.contentType = parser.getText();
      else if ("size".equals(name))
        attInfo.size = parser.getLongValue();
      else if ("name".equals(name))
        attInfo.name = parser.getText();
      else parser.skipChildren();
    }

    return attInfo;    
  }
  
  @Override
  public String toString() {
    return "AttachmentInfo [id=" + id + ", contentType=" + contentType
        + ", size=" + size + ", name=" + name + "]";
  }
}
