/*
 * Gives every feature the one symbol it holds, whatever the feature's attributes, and carries an
 * optional label and description. It is built either from a symbol or from a JSON node. From a
 * node, the base class reads its part first, then symbol, label and description are picked up when
 * present. toJson writes the base fields, a non-empty label and the symbol's own JSON spliced in
 * raw.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders all features with the same symbol.
 * 
 */
public class SimpleRenderer extends BaseRenderer {

  private static final long serialVersionUID = 1L;
  /**
   * Shared by every feature; stays null when the JSON node has no symbol entry, and getSymbol then
   * returns null.
   */
  Symbol symbol = null;
  String label;
  String description;

  /** The type should be always simple */
  public static final String TYPE = "simple";

  @Override
  protected String getType() {
    return TYPE;
  }

  /**
   * Constructs simple renderer with the specified symbol.
   * 
   * @param symbol
   *          some symbol
   */
  public SimpleRenderer(Symbol symbol) {
    this.symbol = symbol;
  }

  public SimpleRenderer(JsonNode node) throws IOException {
    // The base constructor is handed the node before the null check, so it also receives null when
    // node is null.
    super(node);
    if (node == null)
      return;

    JsonNode symb = node.get("symbol");
    if (symb != null) {
      symbol = SymbolHelper.parseSymbol(symb);
    }

    JsonNode oLabel = node.get("label");
    if (oLabel != null) {
      label = oLabel.getTextValue();
    }

    oLabel = node.get("description");
    if (oLabel != null) {
      description = oLabel.getTextValue();
    }
  }

  @Deprecated
  public Symbol getSymbol(Graphic graphic) {
    // A Graphic is passed on as a Feature, so this returns the same single symbol.
    return getSymbol((Feature)graphic);
  }

  /**
   * Returns current label
   * 
   * @return The current label.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label.
   * 
   * @param label
   *          New label
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns current description
   * 
   * @return The current description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description.
   * 
   * @param newDescription
   *          New description
   */
  public void setDescription(String newDescription) {
    this.description = newDescription;
  }

  @Override
  protected void toJson(JsonGenerator writer) {
    super.toJson(writer);
    JsonGeneratorUtil.writeStringIfNotEmpty(writer, "label", label);
 if(symbol != null)
 {
  writer.writeFieldName("symbol");
  writer.writeRaw(':');
    // The symbol serializes itself to a string, which is written raw so it lands as JSON rather
    // than as a quoted string.
    writer.writeRaw(symbol.toJson());
 }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the symbol takes part in hashCode and equals, so two renderers with the same symbol but
    // different labels or descriptions are equal.
    result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing getClass rather than using instanceof keeps a subclass instance from equalling a
    // plain SimpleRenderer.
    if (getClass() != obj.getClass())
      return false;
    SimpleRenderer other = (SimpleRenderer) obj;
    if (symbol == null) {
      if (other.symbol != null)
        return false;
    } else if (!symbol.equals(other.symbol))
      return false;
    return true;
  }

  @Override
  public Symbol getSymbol(Feature feature) {
    return symbol;
  }
}
