package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;

/**
 * Class for specifying a mapping of pixel values to RGBA values.
 */
public class Colormap {

  /**
   * Pixel values need not be unique or sorted; the min and max lookups scan the whole list.
   */
  private List<UniqueValue> uniqueValues = new ArrayList<UniqueValue>();

  /**
   * Default constructor.
   */
  public Colormap() {

  }

  /**
   * Constructor.
   * 
   * @param uniqueValues
   *          a list of UniqueValue representing the colormap.
   */
  public Colormap(List<UniqueValue> uniqueValues) {
    // Keeps the caller's list itself, so later changes to that list show up here.
    this.uniqueValues = uniqueValues;
  }

  /**
   * Gets the list of UniqueValue representing this colormap.
   * 
   * @return a list of UniqueValue.
   */
  public List<UniqueValue> getUniqueValues() {
    return uniqueValues;
  }

  /**
   * Sets the list of UniqueValue representing this colormap.
   * 
   * @param uniqueValues
   *          a list of UniqueValue.
   */
  public void setUniqueValues(List<UniqueValue> uniqueValues) {
    this.uniqueValues = uniqueValues;
  }

  /**
   * Gets the smallest pixel value being mapped in this colormap. Returns
   * Integer.MIN_VALUE if the colormap is empty.
   * 
   * @return the smallest pixel value being mapped in this colormap.
   */
  public int getMinValue() {
    // Starts at MAX_VALUE so any pixel value replaces it. An empty or null list returns
    // Integer.MIN_VALUE, which cannot be told apart from a real entry with that value.
    int min = Integer.MAX_VALUE;
    if (uniqueValues == null || uniqueValues.isEmpty()) {
      min = Integer.MIN_VALUE;
    } else {
      for (UniqueValue uv : uniqueValues) {
        min = (uv.getPixelValue() < min) ? uv.getPixelValue() : min;
      }
    }
    return min;
  }

  /**
   * Gets the largest pixel value being mapped in this colormap. Returns
   * Integer.MAX_VALUE if the colormap is empty.
   * 
   * @return the largest pixel value being mapped in this colormap.
   */
  public int getMaxValue() {
    // Mirrors getMinValue: an empty or null list returns Integer.MAX_VALUE.
    int max = Integer.MIN_VALUE;
    if (uniqueValues == null || uniqueValues.isEmpty()) {
      max = Integer.MAX_VALUE;
    } else {
      for (UniqueValue uv : uniqueValues) {
        max = (uv.getPixelValue() > max) ? uv.getPixelValue() : max;
      }
    }
    
    return max;
  }

  /**
   * Adds a UniqueValue to this colormap.
   * 
   * @param uv
   *          the UniqueValue to add.
   */
  public void addUniqueValue(UniqueValue uv) {
    this.uniqueValues.add(uv);
  }

  /**
   * Removes a UniqueValue from this colormap.
   * 
   * @param uv
   *          the UniqueValue to remove.
   */
  public void removeUniqueValue(UniqueValue uv) {
    // UniqueValue does not override equals, so only the same instance is removed.
    this.uniqueValues.remove(uv);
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
    // With a null list nothing is written, not even empty arrays.
    if (uniqueValues != null) {
      int size = uniqueValues.size();
      int[] values = new int[size];
      int[] colors = new int[size];
      String[] names = new String[size];
      // The three arrays are parallel: index i of values, colors and names describes the same
      // entry.
      for (int i = 0; i < size; ++i) {
        UniqueValue uv = uniqueValues.get(i);
        values[i] = uv.getPixelValue();
        colors[i] = uv.getColor();
        // Null or empty labels become "" so names keeps one slot per entry.
        names[i] = StringUtil.isNullOrEmpty(uv.getLabel()) ? "" : uv.getLabel();
      }

      JsonGeneratorUtil.writeIntArrayField(json, "values", values);
      JsonGeneratorUtil.writeIntArrayField(json, "colors", colors);
      JsonGeneratorUtil.writeStringArrayField(json, "names", names);
    }
  }

  /**
   * Unique value for colormap.
   */
  public static class UniqueValue {
    private int pixelValue;
    private int color;
    private String label;

    /**
     * Constructor.
     * 
     * @param pixelValue
     *          pixel value.
     * @param color
     *          color for pixel value.
     * @param label
     *          label for the pixel value.
     */
    public UniqueValue(int pixelValue, int color, String label) {
      this.pixelValue = pixelValue;
      this.color = color;
      this.label = label;
    }

    /**
     * Gets the pixel value in this UniqueValue.
     * 
     * @return pixel value.
     */
    public int getPixelValue() {
      return pixelValue;
    }

    /**
     * Sets the pixel value in this UniqueValue.
     * 
     * @param pixelValue
     *          pixel value.
     */
    public void setPixelValue(int pixelValue) {
      this.pixelValue = pixelValue;
    }

    /**
     * Gets the color value in this UniqueValue.
     * 
     * @return color value.
     */
    public int getColor() {
      return color;
    }

    /**
     * Sets the color value in this UniqueValue.
     * 
     * @param color
     *          color value.
     */
    public void setColor(int color) {
      this.color = color;
    }

    /**
     * Gets the label value in this UniqueValue.
     * 
     * @return label value.
     */
    public String getLabel() {
      return label;
    }

    /**
     * Sets the label value in this UniqueValue.
     * 
     * @param label
     *          label value.
     */
    public void setLabel(String label) {
      this.label = label;
    }
  }
}
