/*
 * Holds one Geopackage row as a Feature: an object id, a geometry and a synchronized attribute
 * map, linked to its GeopackageFeatureTable. The package-private constructor copies every
 * attribute key without a schema check. The public constructors pass an id of -1 and then call
 * validate, which throws TableException when a key has no field in the table or the geometry type
 * differs from the table's. Readers get copies of the attribute map, and the symbol and spatial
 * reference are always null.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeopackageFeature implements Feature{
  
  private Geometry geometry;

  /**
   * Insertion order is kept here, but the constructor fills it from a HashMap, so the order
   * follows that map's iteration, not the caller's.
   */
  protected final Map<String,Object> mAttributes =
      Collections.synchronizedMap(new LinkedHashMap<String,Object>());

  private long objectId;

  private GeopackageFeatureTable table;

  /**
   * This constructor never calls a method on table, so no table checks happen here.
   */
  GeopackageFeature(long id, Map<String,Object> attributes, Geometry geom, GeopackageFeatureTable table) {

    objectId = id;

    if (attributes != null) {
      Map<String,Object> validAttrs = new HashMap<String,Object>();
      for (String key : attributes.keySet()) {
          // Each pass adds one key to validAttrs and then merges the whole map into mAttributes,
          // so after the loop mAttributes matches the input map.
          validAttrs.put(key, attributes.get(key));
          setAttributes(validAttrs);
      }

    } else {
      setAttributes(attributes);
    }

    setGeometry(geom);

    this.table = table;

  }

  /**
   * It stops at the first key without a schema field. For example, a Point geometry checked
   * against a polygon table throws. A non-null attr or geom needs a non-null table.
   */
  final void validate(Map<String,Object> attr, Geometry geom, GeopackageFeatureTable table) throws TableException {

    if (attr != null) {
      for (String key : attr.keySet()) {
        if (table.getField(key) == null) {
          throw new TableException(key+" not found in schema.");
        }
      }
    }

    if (geom != null) {
      if (geom.getType() != table.getGeometryType()) {
        throw new TableException("Geometry type of "+geom.getType()+" does not match table geometry type of "+table.getGeometryType()+".");
      }
    }

  }

  /**
   * Create a new GeopackageFeature.
   * 
   * @param attributes Rows attributes
   * @param table Table that contains the row.
   * @throws TableException
   */
  public GeopackageFeature(Map<String,Object> attributes, GeopackageFeatureTable table) throws TableException {
    // The geometry field is still null from the delegated constructor, so only the attributes are
    // checked.
    this(-1, attributes, null, table);
    validate(attributes, geometry, table);
  }

  /**
   * Create a new GeopackageFeature.
   * 
   * @param attributes Rows attributes
   * @param geom Rows geometry
   * @param table Table that contains the row.
   */
  public GeopackageFeature(Map<String,Object> attributes, Geometry geom, GeopackageFeatureTable table) throws TableException {
    this(-1, attributes, geom, table);
    validate(attributes, geom, table);
  }

  @Override
  final public Map<String, Object> getAttributes() {
    // Returns a new LinkedHashMap, so changes the caller makes to it never reach this feature.
    return (mAttributes == null)?null:new LinkedHashMap<String, Object>(mAttributes);
  }

  /**
   * Gets the attribute value for a specified field.
   * 
   * @param fld
   *          the field for which Object value should be returned
   * @return Object object that is value of the object's attribute
   */
  final public Object getAttributeValue(Field fld){
    // The field's name is the lookup key, so a field with a different name from the stored key
    // returns null.
    return mAttributes.get(fld.getName());
  }

  @Override
  final public Object getAttributeValue(String attributeName){
    return mAttributes.get(attributeName);
  }

  @Override
  final public Geometry getGeometry() {
    return (geometry == null)?null:geometry;
  }

  @Override
  final public long getId() {
    return objectId;
  }

  @Override
  final public SpatialReference getSpatialReference() {
    return null;
  }

  final public FeatureTable getTable() {
    return table;
  }

  private void setGeometry(Geometry obj) {
    this.geometry = obj;
  }

  private void setAttributes(Map<String, Object> attributes2) {
    // A non-empty map is merged, replacing values for matching keys and keeping other keys, while
    // null or empty clears all attributes.
    if (attributes2 != null && attributes2.size()>0)
      mAttributes.putAll(attributes2);
    else
      mAttributes.clear();
  }

  @Override
  final public String toString() {
    return "GeopackageFeature [geometry=" + geometry + ", attributes=" + mAttributes + ", table=" + table
        + ", oid=" + objectId + "]";
  }

  @Override
  final public Symbol getSymbol() {
   return null;
  }

}
