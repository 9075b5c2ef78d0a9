/*
 * Holds three flags, read from a JSON object, that say whether others may update, delete or query
 * features. No setters exist, so fromJson is the only code that changes them from false, and
 * toString writes all three as a single sentence.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OwnershipBasedAccessControlForFeatures {
  private boolean allowOthersToUpdate = false;
  private boolean allowOthersToDelete = false;
  private boolean allowOthersToQuery = false;

  public boolean isAllowOthersToUpdate() {
    return allowOthersToUpdate;
  }

  public boolean isAllowOthersToDelete() {
    return allowOthersToDelete;
  }

  public boolean isAllowOthersToQuery() {
    return allowOthersToQuery;
  }

  @Override
  public String toString() {
    StringBuilder sb=new StringBuilder();
    // When update is allowed and the other two are not, the result is "Others can update; cannot
    // query; cannot delete."; a false flag adds "not " straight after "can".
    sb.append("Others can");
    if (!allowOthersToUpdate)
      sb.append("not ");
    else
      sb.append(" ");
    sb.append("update; can");

    if (!allowOthersToQuery)
      sb.append("not ");
    else
      sb.append(" ");
    sb.append("query; can");
    if (!allowOthersToDelete)
      sb.append("not ");
    else
      sb.append(" ");
    sb.append("delete.");
    return sb.toString();
  }

  /**
   * Returns null unless the parser is at an object start. Otherwise it reads up to the matching
   * END_OBJECT, skips unknown fields with skipChildren, and leaves any missing flag false.
   */
  public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser jsonParser) throws JsonParseException {
    if (!JsonGeneratorUtil.isObjectStart(jsonParser))
      return null;
    OwnershipBasedAccessControlForFeatures ownerBasedAccessControlForFeatures = new OwnershipBasedAccessControlForFeatures();
    while (true) {
      JsonToken token = jsonParser.nextToken();
      if (token == JsonToken.END_OBJECT) {
        break;
      }
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before the value is read.
      jsonParser.nextToken();
      if (fieldName.equals("allowOthersToDelete")) {
        ownerBasedAccessControlForFeatures.allowOthersToDelete = jsonParser.getBooleanValue();
      } else if (fieldName.equals("allowOthersToUpdate")) {
        ownerBasedAccessControlForFeatures.allowOthersToUpdate = jsonParser.getBooleanValue();
      } else if (fieldName.equals("allowOthersToQuery")) {
        ownerBasedAccessControlForFeatures.allowOthersToQuery = jsonParser.getBooleanValue();
      } else {
        jsonParser.skipChildren();
      }
    }

    return ownerBasedAccessControlForFeatures;
  }
}
