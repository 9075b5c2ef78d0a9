/*
 * A color ramp that is also a List of ramps, delegating the list methods to a private ArrayList.
 * The JSON constructor keeps only the algorithmic entries from the colorRamps array. toJson writes
 * the type key from the base class and then each inner ramp's JSON as an element of that array.
 */
package com.esri.core.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class MultipartColorRamp extends ColorRamp implements List<ColorRamp> {
  private final ArrayList<ColorRamp> colorRamps = new ArrayList<ColorRamp>();

  /**
   * Constructor.
   */
  public MultipartColorRamp() {
    super("multipart");
  }

  public MultipartColorRamp(JsonNode n) {
    super(n);
    // findValue also looks inside nested nodes for the colorRamps key.
    JsonNode jsonColorRamps = n.findValue("colorRamps");
    ColorRamp colorRamp = null;

    if (jsonColorRamps != null && jsonColorRamps.isArray()) {
      for (JsonNode jsonColorRamp : jsonColorRamps) {
        // Reset on each pass so an entry that is not algorithmic is skipped instead of adding the
        // previous ramp again.
        colorRamp = null;
        if ("algorithmic".equals(jsonColorRamp.findValue("type").getValueAsText())) {
          colorRamp = new AlgorithmicColorRamp(jsonColorRamp);
        }

        if (colorRamp != null) {
          colorRamps.add(colorRamp);
        }
      }
    }
  }

  @Override
  public boolean add(ColorRamp colorRamp) {
    // Refuses a nested multipart ramp by returning false. Only this overload checks; the indexed
    // add, both addAll methods and set pass any ramp through to the list.
    if (colorRamp instanceof MultipartColorRamp) {
      return false;
    } else {
      return colorRamps.add(colorRamp);
    }
  }

  public int size() {
    return colorRamps.size();
  }

  public boolean isEmpty() {
    return colorRamps.isEmpty();
  }

  public boolean contains(Object o) {
    return colorRamps.contains(o);
  }

  public Iterator<ColorRamp> iterator() {
    return colorRamps.iterator();
  }

  public Object[] toArray() {
    return colorRamps.toArray();
  }

  public <T> T[] toArray(T[] a) {
    return colorRamps.toArray(a);
  }

  public boolean remove(Object o) {
    return colorRamps.remove(o);
  }

  public boolean containsAll(Collection<?> collection) {
    return colorRamps.containsAll(collection);
  }

  public boolean addAll(Collection<? extends ColorRamp> e) {
    return colorRamps.addAll(e);
  }

  public boolean removeAll(Collection<?> collection) {
    return colorRamps.removeAll(collection);
  }

  public boolean retainAll(Collection<?> collection) {
    return colorRamps.retainAll(collection);
  }

  public void clear() {
    colorRamps.clear();
  }

  public boolean addAll(int index, Collection<? extends ColorRamp> e) {
    return colorRamps.addAll(index, e);
  }

  public ColorRamp get(int index) {
    return colorRamps.get(index);
  }

  public ColorRamp set(int index, ColorRamp element) {
    return colorRamps.set(index, element);
  }

  public void add(int index, ColorRamp element) {
    colorRamps.add(index, element);
  }

  public ColorRamp remove(int index) {
    return colorRamps.remove(index);
  }

  public int indexOf(Object o) {
    return colorRamps.indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return colorRamps.lastIndexOf(o);
  }

  public ListIterator<ColorRamp> listIterator() {
    return colorRamps.listIterator();
  }

  public ListIterator<ColorRamp> listIterator(int index) {
    return colorRamps.listIterator(index);
  }

  public List<ColorRamp> subList(int fromIndex, int toIndex) {
    return colorRamps.subList(fromIndex, toIndex);
  }

  @Override
  protected void toJson(JsonGenerator json) {
    super.toJson(json);

    json.writeArrayFieldStart("colorRamps");

    for (ColorRamp colorRamp : colorRamps) {
      // Each inner ramp serializes itself, and writeRawValue places that text as one array
      // element.
      json.writeRawValue(colorRamp.toJson());
    }
    json.writeEndArray();
  }

  @Override
  public String toString() {
    StringBuilder builder2 = new StringBuilder();
    builder2.append("MultipartColorRamp [_colorRamps=");
    // Shows at most the first five ramps, so large lists stay short in logs.
    builder2.append(colorRamps != null ? colorRamps.subList(0, Math.min(
        colorRamps.size(), 5)) : null);
    builder2.append(",");
    builder2.append(super.toString());
    builder2.append("]");
    return builder2.toString();
  }

}
