/*
 * Reads a layer description from a Jackson JSON object into a plain holder with read-only getters.
 * fromJson walks the object's properties one at a time and copies scalar values directly. It hands
 * nested objects and arrays to the fromJson methods of DrawingInfo, Field, FeatureTemplate and
 * LayerSource, which must each leave the parser on the last token of their value. Properties it
 * does not recognise are skipped whole, and properties that never appear keep Java defaults: null,
 * false or 0.0.
 */
package com.esri.core.internal.map;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Field;
import com.esri.core.map.LayerSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Encapsulates information about basic layer properties just like Feature Layer.
 */
public class LayerDefinition {

  /******************************* Members ****************************************************************************/
  private String id;
  private String type;
  private String name;
  private String description;
  private String definitionExpression;
  private String displayField;
  private boolean hasAttachments;
  private DrawingInfo drawingInfo;

  /**
   * Stays null when the JSON has no "fields" property, but becomes an empty list when the property
   * is present and not an array.
   */
  private ArrayList<Field> fields;
  /**
   * Left at 0.0 when "maxScale" is absent, so an absent value cannot be told apart from an
   * explicit zero; minScale behaves the same way.
   */
  private double maxScale;
  private double minScale;
  private LayerSource source;
  /**
   * Unlike fields, this stays null when "templates" is present but its value is not an array.
   */
  private List<FeatureTemplate> templates;
  private String copyrightText;
  private String objectIdField;

  public String getDisplayField() {
    return displayField;
  }

  public DrawingInfo getDrawingInfo() {
    return drawingInfo;
  }

  public ArrayList<Field> getFields() {
    return fields;
  }

  public boolean getHasAttachments() {
    return hasAttachments;
  }

  public String getName() {
    return name;
  }

  public List<FeatureTemplate> getTemplates() {
    return templates;
  }

  public String getDescription() {
    return description;
  }

  public String getCopyrightText() {
    return copyrightText;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
  }

  public LayerSource getSource() {
    return source;
  }

  public double getMinScale() {
    return minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }

  public String getObjectIdField() {
    return objectIdField;
  }

  /******************************* Deserialization Methods ************************************************************/

  public static LayerDefinition fromJson(JsonParser json) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // A null return means the parser was not positioned at the start of an object.
    LayerDefinition layerDefinition = null;
    if (!JsonGeneratorUtil.isObjectStart(json))
      return layerDefinition;
    layerDefinition = new LayerDefinition();

    // Each pass starts on a field name: getCurrentName reads it, and the following nextToken moves
    // onto its value, so every branch below reads from the value token. Stopping at END_OBJECT
    // relies on each branch ending on the value's last token. Unknown properties go through
    // skipChildren, which jumps over a whole nested object or array and leaves a scalar where it
    // is.
    while (json.nextToken() != JsonToken.END_OBJECT) {
      String curName = json.getCurrentName();
      json.nextToken();
      if ("definitionExpression".equals(curName)) {
        layerDefinition.definitionExpression = json.getText();
      } else if ("id".equals(curName)) {
        layerDefinition.id = json.getText();
      } else if ("hasAttachments".equals(curName)) {
        layerDefinition.hasAttachments = json.getBooleanValue();
      } else if ("drawingInfo".equals(curName)) {
        // DrawingInfo.fromJson receives the parser already on the value token, normally the
        // START_OBJECT of the drawing info.
        layerDefinition.drawingInfo = DrawingInfo.fromJson(json);
      } else if ("fields".equals(curName)) {
        layerDefinition.fields = new ArrayList<Field>();
        // Each element is read with the parser on its first token; for example, [{...},{...}]
        // yields two Field entries in document order.
        if (json.getCurrentToken() == JsonToken.START_ARRAY) {
          while (json.nextToken() != JsonToken.END_ARRAY) {
            Field field = null;
            field = Field.fromJson(json);
            layerDefinition.fields.add(field);
          }
        }
      } else if ("type".equals(curName)) {
        layerDefinition.type = json.getText();
      } else if ("templates".equals(curName)) {
        if (json.getCurrentToken() == JsonToken.START_ARRAY) {
          layerDefinition.templates = new ArrayList<FeatureTemplate>();
          while (json.nextToken() != JsonToken.END_ARRAY) {
            layerDefinition.templates.add(FeatureTemplate.fromJson(json));
          }
        }
      } else if ("source".equals(curName)) {
        layerDefinition.source = LayerSource.fromJson(json);
      } else if ("minScale".equals(curName)) {
        // getDoubleValue needs a numeric token; a quoted value such as "1000" makes Jackson throw,
        // which aborts the whole parse.
        layerDefinition.minScale = json.getDoubleValue();
      } else if ("maxScale".equals(curName)) {
        layerDefinition.maxScale = json.getDoubleValue();
      } else if ("hasAttachments".equals(curName)) {
        layerDefinition.hasAttachments = json.getBooleanValue();
      } else if ("objectIdField".equals(curName)) {
        layerDefinition.objectIdField = json.getText();
      } else if ("name".equals(curName)) {
        layerDefinition.name = json.getText();
      } else if ("displayField".equals(curName)) {
        layerDefinition.displayField = json.getText();
      } else if ("copyrightText".equals(curName)) {
        layerDefinition.copyrightText = json.getText();
      }

      else {
        // unknown property, skipping it
        json.skipChildren();
      }
    }

    return layerDefinition;
  }

  /**
   * Reports a null source type when no "source" property was parsed.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("LayerDefinition [");
    sb.append("mDefinitionExpression=").append(definitionExpression);
    sb.append(", mMaxScale=").append(maxScale);
    sb.append(", mMinScale=").append(minScale);
    sb.append(", mName=").append(name);
    // Only the source's type is printed, not the whole LayerSource.
    sb.append(", mSource=").append(source == null ? null : source.getType());
    sb.append("]");
    return sb.toString();
  }

}
