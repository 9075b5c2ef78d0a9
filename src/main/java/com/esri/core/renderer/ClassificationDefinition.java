/*
 * Holds a classification's type string, base symbol and color ramp, parsed from a JSON node and
 * written back as one JSON object. The constructor picks the ramp subclass from the ramp's type
 * key, and toJson embeds each nested part through that part's own toJson string.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Definition for a retrieved classification.
 */
public class ClassificationDefinition {

  /**
   * Base symbol for a classification.
   */
  private Symbol baseSymbol;

  /**
   * Color ramp for a classification.
   */
  private ColorRamp colorRamp;

  protected String _type;

  public ClassificationDefinition() {

  }

  public ClassificationDefinition(JsonNode json) {
    // findValue searches nested nodes as well as this one and takes the first match it finds. A
    // type field is required here, since getTextValue is called on the result.
    _type = json.findValue("type").getTextValue();
    JsonNode baseSymbolJsonNode = json.findValue("baseSymbol");
    JsonNode colorRampJsonNode = json.findValue("colorRamp");

    if (baseSymbolJsonNode != null) {
      try {
        // A symbol that fails to parse is reported by printStackTrace, and baseSymbol stays null.
        this.baseSymbol = JsonGeneratorUtil.readSymbol(baseSymbolJsonNode
            .traverse());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (colorRampJsonNode != null) {
      String type = colorRampJsonNode.findValue("type").getTextValue();
      // Ramp types other than algorithmic and multipart leave colorRamp null.
      if ("algorithmic".equals(type)) {
        this.colorRamp = new AlgorithmicColorRamp(colorRampJsonNode);
      } else if ("multipart".equals(type)) {
        this.colorRamp = new MultipartColorRamp(colorRampJsonNode);
      }
    }

  }

  /**
   * Gets the base symbol for the classification.
   * 
   * @return the base symbol.
   */
  public Symbol getBaseSymbol() {
    return baseSymbol;
  }

  public void setBaseSymbol(Symbol baseSymbol) {
    this.baseSymbol = baseSymbol;
  }

  /**
   * Gets the color ramp for the classification.
   * 
   * @return the color ramp.
   */
  public ColorRamp getColorRamp() {
    return colorRamp;
  }

  public void setColorRamp(ColorRamp colorRamp) {
    this.colorRamp = colorRamp;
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
    json.writeStringField("type", _type);
    if (this.baseSymbol != null) {
      json.writeFieldName("baseSymbol");
      // writeRawValue inserts the already serialized symbol as a complete value in this object.
      json.writeRawValue(this.baseSymbol.toJson());
    }

    if (this.colorRamp != null) {
      json.writeFieldName("colorRamp");
      json.writeRawValue(this.colorRamp.toJson());

    }
  }

  @Override
  public String toString() {
    return "ClassificationDefinition [baseSymbol=" + baseSymbol
        + ", colorRamp=" + colorRamp + ", type=" + _type + "]";
  }

}
