package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The Simple Line symbol is symbol used to render line geometry types.
 * 
 */
public class SimpleLineSymbol extends LineSymbol {

  private static final long serialVersionUID = 1L;
  public final static String TYPE = "esriSLS";

  /**
   * Enumeration which defines styles for Simple Line drawing.
   */
  public static enum STYLE {
    DASH("esriSLSDash"), DASHDOT("esriSLSDashDot"), DASHDOTDOT("esriSLSDashDotDot"), DOT(
        "esriSLSDot"), NULL("esriSLSNull"), SOLID("esriSLSSolid");

    private String value;

    private STYLE(String value) {
      this.value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Enum#toString()
     */
    @Override
    final public String toString() {
      return value;
    }
    
    /**
     * Returns null for null or unrecognised input instead of throwing.
     */
    public static STYLE fromString(String strValue) {
      STYLE ret = null;
      if (strValue != null) {
        if ("esriSLSDash".equals(strValue)) {
          ret = DASH;
        }
        else if ("esriSLSDashDot".equals(strValue)) {
          ret = DASHDOT;
        }
        else if ("esriSLSDashDotDot".equals(strValue)) {
          ret = DASHDOTDOT;
        }
        else if ("esriSLSDot".equals(strValue)) {
          ret = DOT;
        }
        else if ("esriSLSNull".equals(strValue)) {
          ret = NULL;
        }
        else if ("esriSLSSolid".equals(strValue)) {
          ret = SOLID;
        }
      }
      return ret;
      
    }
  }

  /**
   * Null means no style. toJson then omits the style field.
   */
  private STYLE style = null;

  /**
   * 
   * @param color
   * @param width
   */
  public SimpleLineSymbol(int color, float width) {
    // This constructor leaves style null.
    super();
    this.setColor(color);
    this.setWidth(width);
  }

  /**
   * 
   * @param mNode
   */
  public SimpleLineSymbol(JsonNode mNode) {
    super(mNode);
    // A missing or unknown style in the JSON becomes null and is omitted on output.
    this.setStyle(STYLE.fromString(JsonGeneratorUtil.getString(mNode, "style")));
  }

  /**
   * 
   * @param color
   * @param width
   * @param style
   */
  public SimpleLineSymbol(int color, float width, STYLE style) {
    this(color, width);
    this.setStyle(style);
  }

  /**
   * Sets the line style to be used when drawing the symbol.
   * 
   * @param style
   *          The line drawing style
   * @return The modified Simple Line symbol
   */
  public SimpleLineSymbol setStyle(STYLE style) {
    this.style = style;
    return this;
  }

  /**
   * 
   * @return The line drawing style of the Simple line symbol
   */
  public STYLE getStyle() {
    return style;
  }
  
  public SimpleLineSymbol(SimpleLineSymbol other) {
    this(other.getColor(), other.getWidth());
    
    // Color and width go through the constructor. antiAlias and style are copied directly.
    this.antiAlias = other.antiAlias;
    this.style = other.style;
  }

  @Override
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
    try {
      jsonGen.writeStartObject();
      JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "type", TYPE);
      // A null style is left out rather than written as an empty value.
      if (style != null) {
        JsonGeneratorUtil.writeStringIfNotEmpty(jsonGen, "style", style.toString());
      }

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
    SimpleLineSymbol other = (SimpleLineSymbol) obj;
    if (style != other.style)
      return false;
    return true;
  }
  
  @Override
  public Symbol copy() {
    return new SimpleLineSymbol(this);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
