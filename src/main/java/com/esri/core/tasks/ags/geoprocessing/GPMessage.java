package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message of a geoprocessing job, such as {"type":"esriJobMessageTypeInformative",
 * "description":"Executing..."}; only its text is kept.
 */
public class GPMessage {
  private String description;

  /**
   * Retrieves the text of the message.
   * @return the message text
   */
  public String getDescription() {
    return description;
  }

  /**
   * Reads one message object; returns null when the parser is not at the start of an object.
   */
  public static GPMessage fromJson(JsonParser jp) {
    if (!JsonGeneratorUtil.isObjectStart(jp))
      return null;

    GPMessage msg = new GPMessage();
    // Each pass reads one field name and steps onto its value. It keeps description and skips the
    // nested values of any other field whole.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken();
      if ("description".equals(fieldName))
        msg.description = jp.getText();
      else
        jp.skipChildren();
    }
    // description stays null when the object has none.
    return msg;
  }
}
