/*
 * Pairs a symbol, with its label and description, with the attribute values that select it, one
 * value per renderer field. It can be read from a tree node or streamed from a parser. Both
 * readers store the incoming value as a one-element array holding its text, and splitting it per
 * field is left to the caller. toJson writes it back as an object whose values are joined into one
 * string with the caller's delimiter.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UniqueValue  {

  Symbol symbol;
  String label;
  String description;

  /**
   * Ordered to match the renderer's fields: index 0 is compared with the first field, 1 with the
   * second, 2 with the third.
   */
  Object[] value;

  /**
   * Gets the values associated with the symbol.
   * 
   * @return the values, one per renderer field.
   */
  public Object[] getValue() {
    return value;
  }

  /**
   * Sets a value associated with symbol.
   * 
   * @param value
   *          unique value which corresponds to symbol to be drawn on map.
   */
  public void setValue(Object[] value) {
    this.value = value;
  }

  /**
   * Gets label
   * 
   * @return display-able label for example in legend.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets label
   * 
   * @param label
   *          display-able label for example in legend.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  /**
   * Sets symbol with unique value.
   * 
   * @param symbol
   */
  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public UniqueValue() {
  }

  public UniqueValue(JsonNode node) throws IOException {
    if (node == null)
      return;

    JsonNode symb = node.get("symbol");
    if (symb != null) {
      this.symbol = SymbolHelper.parseSymbol(symb);
    }

    JsonNode oLabel = node.get("label");
    if (oLabel != null) {
      label = oLabel.getTextValue();
    }

    oLabel = node.get("description");
    if (oLabel != null) {
      description = oLabel.getTextValue();
    }

    oLabel = node.get("value");
    if (oLabel != null) {
      // Kept as one string even for multi-field values such as "500,501"; UniqueValueRenderer
      // splits it afterwards.
      value = new String[] { oLabel.getTextValue() };
    }
  }

  public static UniqueValue fromJson(JsonParser jsonParser) {

    UniqueValue uniqueValue = new UniqueValue();

    // Unless isObjectStart accepts the current token, an EsriServiceException is thrown before any
    // property is read.
    if (!JsonGeneratorUtil.isObjectStart(jsonParser))
      throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String propName = jsonParser.getCurrentName();
      // Steps from the property name onto its value, so getText and skipChildren act on the value.
      jsonParser.nextToken();
      if ("value".equals(propName))
        uniqueValue.value = new Object[] { jsonParser.getText() };
      else if ("label".equals(propName))
        uniqueValue.label = jsonParser.getText();
      else if ("description".equals(propName))
        uniqueValue.description = jsonParser.getText();
      else if ("symbol".equals(propName))
        uniqueValue.symbol = SymbolHelper.createSymbol(jsonParser);
      else {
        // Unknown properties are skipped along with any nested object or array under them, so the
        // loop still stops at this object's own END_OBJECT.
        jsonParser.skipChildren();
      }
    }

    return uniqueValue;
  }

  public String toJson(String delimiter) {

    StringWriter writer = new StringWriter();
    JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
    json.writeStartObject();

    json.writeStringField("label", label);
    json.writeStringField("description", description);
    // The values are merged into one string with the given delimiter, the form the renderer's JSON
    // constructor splits again.
    String valStr = JsonGeneratorUtil.joinObjects(value, delimiter);
    if (valStr != null) {
      json.writeStringField("value", valStr);
    }
    if (symbol != null) {
      json.writeFieldName("symbol");
 		 json.writeRaw(':');
      // The raw write splices the symbol's own JSON in as this field's value.
      json.writeRaw(symbol.toJson());
    }

    json.writeEndObject();
    json.close();

    return writer.toString();

  }
}
