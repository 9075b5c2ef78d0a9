package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * The Feature represents a geometry and a set of attributes.
 */
public interface Feature {

  /**
   * Gets the value of the specified attribute field.
   * @param attribute The field name of the attribute whose value is retrieved.
   * @return the attribute value
   */
  public Object getAttributeValue(String attribute);

  /**
   * Gets the collection of named attributes.
   * @return the map containing the attribute
   */
  public Map<String, Object> getAttributes();

  /**
   * Gets the geometry of the feature.
   * @return the geometry of the feature
   */
  public Geometry getGeometry();

  /**
   * Gets the id of the feature.
   * 
   * @return the feature id
   */
  public long getId();

  /** Gets the spatial reference.
   * @return the spatialReference
   */
  public SpatialReference getSpatialReference();

  /**
   * Gets the symbol of the specified feature.
   * @return the symbol used for rendering
   */
  public Symbol getSymbol();

}
