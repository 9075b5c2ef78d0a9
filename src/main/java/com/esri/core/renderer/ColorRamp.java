/*
 * Base for color ramps that stores the type key and wraps the protected toJson in a JSON object.
 * Subclasses override the protected toJson and call it first, so type is written before their own
 * fields.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Base of {@link ColorRamp}s.
 */
public abstract class ColorRamp {

  private static final String TYPE_KEY = "type";

  private String type;

  public ColorRamp(JsonNode n) {
    type = JsonGeneratorUtil.getString(n, TYPE_KEY);
  }

  protected ColorRamp(String ttype) {
    type = ttype;
  }

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
    json.writeStartObject();
    toJson(json);
    json.writeEndObject();
    json.close();
    return writer.toString();
  }

  protected void toJson(JsonGenerator json) {
    json.writeStringField(TYPE_KEY, type);
  }

  @Override
  public String toString() {
    return "ColorRamp [type=" + type + "]";
  }

}
