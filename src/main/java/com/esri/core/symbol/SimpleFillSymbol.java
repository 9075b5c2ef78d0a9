package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A fill symbol with a color and one of the {@link STYLE} fill patterns.
 */
public class SimpleFillSymbol extends FillSymbol {

  private static final long serialVersionUID = 1L;
  public final static String TYPE = "esriSFS";
  private static final String typeKey = "type";
  private static final String styleKey = "style";

  /**
   * The style of the simple fill symbol.
   */
  public static enum STYLE {
    /**
     * The string values are the style names read from and written to JSON.
     */
    NULL("esriSFSNull"), SOLID("esriSFSSolid"), HORIZONTAL("esriSFSHorizontal"), VERTICAL("esriSFSVertical"), FORWARD_DIAGONAL(
        "esriSFSForwardDiagonal"), BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"), CROSS("esriSFSCross"), DIAGONAL_CROSS(
        "esriSFSDiagonalCross");

    private String value;

    private STYLE(String value) {
      this.value = value;
    }

    /**
     * Returns the value of a simple fill style.
     * 
     * @return The string value of the style
     * @see STYLE
     */
    public final String getValue() {
      return value;
    }

    /**
     * 
     * @param style
     * @return One of the enumeration values:
     * @see STYLE
     */
    public static STYLE fromString(String style) {
      // Returns null for null or unrecognised input, so callers can end up with a null style.
      for (STYLE st : STYLE.values()) {
        if (st.getValue().equals(style)) {
          return st;
        }
      }
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Enum#toString()
     */
    @Override
    public final String toString() {
      return value;
    }
  }

  /**
   * Defaults to SOLID, but the JSON constructor can overwrite it with null.
   */
  private STYLE style = STYLE.SOLID;

  /**
   * 
   * @param color
   */
  public SimpleFillSymbol(int color, STYLE style) {
    super();
    this.setColor(color);
    this.setStyle(style);
  }

  /**
   * 
   * @param mNode
   */
  public SimpleFillSymbol(JsonNode mNode) {
    super(mNode);
    // A missing or unknown style in the JSON leaves style null.
    this.setStyle(STYLE.fromString(JsonGeneratorUtil.getString(mNode, styleKey)));
  }

  /**
   * 
   * @param color
   */
  public SimpleFillSymbol(int color) {
    this(color, STYLE.SOLID);
  }
  
  public SimpleFillSymbol(SimpleFillSymbol other) {
    // The copy takes only color and style from the other symbol, plus a separate outline copy.
    this(other.getColor(), other.getStyle());
    
    if (other.outline != null) {
      // The outline is deep-copied so the two symbols never share a line symbol.
      this.outline = (LineSymbol) other.getOutline().copy();
    }
    else {
      this.outline = null;
    }
  }

  /**
   * Sets the style of the simple fill symbol to use.
   * 
   * @param style
   *          The style specified using values of the {@link STYLE}
   * 
   * @return The modified simple fill symbol
   */
  public SimpleFillSymbol setStyle(STYLE style) {
    this.style = style;
    // Returns this so setters can be chained.
    return this;
  }

  /**
   * Obtain the style of this simple fill symbol.
   * 
   * @return The style corresponding to one of the following values
   * @see STYLE
   */
  public STYLE getStyle() {
    return style;
  }

  @Override
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
    try {
      jsonGen.writeStartObject();

      JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "type", TYPE);
      // The type and style fields are written before the parent's fields.
      if (style != null) JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "style", style.getValue());

      super.writeJsonFields(jsonGen);
      jsonGen.writeEndObject();
      jsonGen.close();
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    return writer.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Enum hashCode is identity-based, so this value is stable only within one JVM run.
    result = prime * result + ((style == null) ? 0 : style.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    SimpleFillSymbol other = (SimpleFillSymbol) obj;
    if (style != other.style)
      return false;
    return true;
  }
  
  @Override
  public Symbol copy() {
    // This mirrors the copy constructor: color, style and a deep-copied outline.
    SimpleFillSymbol theCopy = new SimpleFillSymbol(this.color, this.style);
    if (this.outline != null) {
      theCopy.outline = (LineSymbol) this.outline.copy();
    }
    
    return theCopy;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
