package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The Simple Marker Symbol is symbol used render renders point geometry type.
 */
public class SimpleMarkerSymbol extends MarkerSymbol {

  private static final long serialVersionUID = 1L;
  public final static String TYPE = "esriSMS";

  /**
   * The default fill is opaque red, used when JSON has no color.
   */
  private int color = Color.argb(255, 255, 0, 0);
  private SimpleLineSymbol outline;
  private float size;
  private STYLE style;

  /**
   * The style of marker used to render the point.
   */
  public static enum STYLE {
    CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE(
        "esriSMSSquare"), X("esriSMSX"), TRIANGLE("esriSMSTriangle");

    String value;

    STYLE(String value) {
      this.value = value;
    }
    
    public static STYLE fromString(String strValue) {
      STYLE ret = null;
      if ("esriSMSCircle".equals(strValue)) {
        ret = CIRCLE;
      }
      else if ("esriSMSCross".equals(strValue)) {
        ret = CROSS;
      }
      else if ("esriSMSDiamond".equals(strValue)) {
        ret = DIAMOND;
      }
      else if ("esriSMSSquare".equals(strValue)) {
        ret = SQUARE;
      }
      else if ("esriSMSX".equals(strValue)) {
        ret = X;
      }
      else if ("esriSMSTriangle".equals(strValue)) {
        ret = TRIANGLE;
      }
      return ret;
    }

    final public String getValue() {
      return value;
    }

    @Override
    final public String toString() {
      return value;
    }
    
  }

  /**
   * 
   * @param color
   * @param size
   * @param style
   */
  public SimpleMarkerSymbol(int color, int size, STYLE style) {
    super();
    this.setColor(color);
    // setSize also sets width and height, so all three start equal.
    this.setSize(size);
    this.setStyle(style);
  }
  
  public SimpleMarkerSymbol(SimpleMarkerSymbol other) {
    // Parent fields come from super(other). The fields here are then copied through the setters.
    super(other);
    this.setColor(other.getColor());
    this.setSize(other.getSize());
    this.setStyle(other.getStyle());
    
    if (other.outline != null) {
      // The outline is deep-copied so edits to one symbol's outline don't reach the other.
      this.outline = (SimpleLineSymbol) other.getOutline().copy();
    }
    else {
      this.outline = null;
    }
  }

  /**
   * 
   * @param mNode
   */
  public SimpleMarkerSymbol(JsonNode mNode) {
    super(mNode);
    color = JsonGeneratorUtil.getColor(mNode, "color", color);
    // Size is read as an int, defaulting to 0. It bypasses setSize, so width and height stay as
    // the parent read them.
    size = JsonGeneratorUtil.getInt(mNode, "size", (int) size);
    String styleStr = JsonGeneratorUtil.getString(mNode, "style");
    JsonNode outLineNodeJ = mNode.get("outline");
    if (outLineNodeJ != null) {
      // Any outline object is parsed as a simple line symbol.
      this.outline = new SimpleLineSymbol(outLineNodeJ);
    }
    if (styleStr != null) {
      // An unknown style string leaves style null.
      this.style = STYLE.fromString(styleStr);
    }
  }

  /**
   * Get the fill color of the symbol
   * 
   * @return color
   */
  public int getColor() {
    return color;
  }

  /**
   * Set the fill color of the symbol
   * 
   * @param color
   * 
   * @return The modified symbol
   */
  public SimpleMarkerSymbol setColor(int color) {
    this.color = color;
    return this;
  }

  /**
   * Returns the size of this symbol
   * 
   * @return size
   */
  public float getSize() {
    return size;
  }

  /**
   * Sets the size of this symbol
   * 
   * @param size
   *          The size of the marker symbol
   * 
   * @return The modified symbol
   */
  public SimpleMarkerSymbol setSize(float size) {
    // Keeps width and height equal to size. A later setWidth or setHeight breaks that link.
    this.size = size;
    setWidth(size);
    setHeight(size);
    return this;
  }

  /**
   * 
   * @return The style
   */
  public STYLE getStyle() {
    return style;
  }

  /**
   * 
   * @param style
   * 
   * @return The modified simple marker symbol
   */
  public SimpleMarkerSymbol setStyle(STYLE style) {
    this.style = style;
    return this;
  }

  /**
   * 
   * @return The line symbol further describing the marker symbol
   */
  public SimpleLineSymbol getOutline() {
    return outline;
  }

  /**
   * Set the outline of the simple marker symbol
   * 
   * @param outline
   * 
   * @return The modified simple marker symbol
   */
  public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline) {
    // Stores the given line symbol itself, so later changes to it show in this marker.
    this.outline = outline;
    return this;
  }

  @Override
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
    try {
      jsonGen.writeStartObject();
      JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "type", TYPE);

      super.writeJsonFields(jsonGen);

      JsonGeneratorUtil.writeColorField(jsonGen, "color", color);
      // Size is truncated on output. For example, 10.7 is written as 10, so a JSON round trip
      // drops the fraction.
      JsonGeneratorUtil.writeIntField(jsonGen, "size", (int) size);
      if (style != null) {
        JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "style", style.getValue());
      }
      if (outline != null) {
        jsonGen.writeFieldName("outline");
        // writeRaw bypasses the generator's value handling, so the colon it would add before a
        // value is written by hand.
        jsonGen.writeRaw(':');
        // The generator is not told a value was written, so outline is kept as the last field.
        jsonGen.writeRaw(outline.toJson());
      }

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
    result = prime * result + color;
    // The outline and size take part in equality, matching equals below.
    result = prime * result + ((outline == null) ? 0 : outline.hashCode());
    result = prime * result + Float.floatToIntBits(size);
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
    SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
    if (color != other.color)
      return false;
    if (outline == null) {
      if (other.outline != null)
        return false;
    } else if (!outline.equals(other.outline))
      return false;
    if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
      return false;
    if (style != other.style)
      return false;
    return true;
  }

  @Override
  public Symbol copy() {
    return new SimpleMarkerSymbol(this);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
