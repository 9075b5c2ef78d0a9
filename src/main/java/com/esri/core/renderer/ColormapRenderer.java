/*
 * Serializes a colormap renderer for raster images: the type "colormap" followed by the colormap's
 * own values, colors and names fields in the same object. Those fields sit flat beside type, not
 * nested in a sub-object.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Class for generating a colormap renderer for raster images
 */
public class ColormapRenderer implements RasterRenderer {

  private static final String TYPE_NAME = "colormap";

  private Colormap colormap;

  /**
   * Constructor.
   */
  public ColormapRenderer() {
    // Empty
  }

  /**
   * Constructor.
   * 
   * @param colormap
   *          colormap used for the renderer.
   */
  public ColormapRenderer(Colormap colormap) {
    this.colormap = colormap;
  }

  @Override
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
    JsonGeneratorUtil.writeStringIfNotEmpty(json, "type", TYPE_NAME);
    if (this.colormap != null) {
      // Writes into the open object, not a nested one; without a colormap only the type key is
      // emitted.
      colormap.toJson(json);
    }
  }

  public Colormap getColormap() {
    return colormap;
  }

  public void setColormap(Colormap colormap) {
    this.colormap = colormap;
  }
}
