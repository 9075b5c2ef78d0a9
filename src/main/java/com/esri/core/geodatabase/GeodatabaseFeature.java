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

/**
 * Represents a geodatabase feature.
 * 
 * @see GeodatabaseFeatureTable
 * 
 */
public class GeodatabaseFeature implements Feature {

  private Geometry geometry;

  protected final Map<String, Object> attributes = Collections
      .synchronizedMap(new LinkedHashMap<String, Object>());

  private long objectId;

  private GeodatabaseFeatureTable table;

  /**
   * Attributes whose key has no field in the table schema are dropped, so the table must not be
   * null when attributes are given. A null or empty map leaves the feature with no attributes.
   */
  GeodatabaseFeature(long id, Map<String, Object> attributes, Geometry geom, GeodatabaseFeatureTable table) {

    objectId = id;

    if (attributes != null) {
      Map<String, Object> validAttrs = new HashMap<String, Object>();
      for (String key : attributes.keySet()) {
        // skip non existent schema fields
        if (table.getField(key) != null) {
          validAttrs.put(key, attributes.get(key));
        }
        setAttributes(validAttrs);
      }
    } else {
      setAttributes(attributes);
    }

    setGeometry(geom);

    this.table = table;

  }

  /**
   * Rejects any attribute key missing from the schema and any geometry whose type differs from the
   * table's. A null map or null geometry passes unchecked.
   */
  void validate(Map<String, Object> attr, Geometry geom, GeodatabaseFeatureTable table)
      throws TableException {

    if (attr != null) {
      for (String key : attr.keySet()) {
        if (table.getField(key) == null) {
          throw new TableException(key + " not found in schema.");
        }
      }
    }

    if (geom != null) {
      if (geom.getType() != table.getGeometryType()) {
        throw new TableException("Geometry type of " + geom.getType()
            + " does not match table geometry type of " + table.getGeometryType() + ".");
      }
    }

  }

  /**
   * Create a new GeodatabaseFeature.
   * 
   * @param attributes
   *          Rows attributes
   * @param table
   *          Table that contains the row.
   * @throws TableException
   */
  public GeodatabaseFeature(Map<String, Object> attributes, GeodatabaseFeatureTable table)
      throws TableException {
    // The delegated constructor has already dropped unknown keys, but validate checks the caller's
    // original map, so an unknown key still throws. geometry is null here.
    this(-1, attributes, null, table);
    validate(attributes, geometry, table);
  }

  /**
   * Create a new GeodatabaseFeature.
   * 
   * @param attributes
   *          Rows attributes
   * @param geom
   *          Rows geometry
   * @param table
   *          Table that contains the row.
   */
  public GeodatabaseFeature(Map<String, Object> attributes, Geometry geom,
      GeodatabaseFeatureTable table) throws TableException {
    this(-1, attributes, geom, table);
    validate(attributes, geom, table);
  }

  @Override
  public Map<String, Object> getAttributes() {
    // Returns an insertion-ordered copy, so changes to the result do not reach this feature.
    return (attributes == null) ? null : new LinkedHashMap<String, Object>(attributes);
  }

  /**
   * Gets the attribute value for a specified field.
   * 
   * @param fld
   *          the field for which Object value should be returned
   * @return Object object that is value of the object's attribute
   */
  public Object getAttributeValue(Field fld) {
    return attributes.get(fld.getName());
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    return attributes.get(attributeName);
  }

  @Override
  public Geometry getGeometry() {
    return (geometry == null) ? null : geometry;
  }

  @Override
  public long getId() {
    return objectId;
  }

  @Override
  public SpatialReference getSpatialReference() {
    // No spatial reference is carried by this feature; this always returns null.
    return null;
  }

  public FeatureTable getTable() {
    return table;
  }

  private void setGeometry(Geometry obj) {
    this.geometry = obj;
  }

  /**
   * A non-empty map is merged in, and existing keys not in it are kept. A null or empty map clears
   * everything.
   */
  private void setAttributes(Map<String, Object> attributes2) {
    if (attributes2 != null && attributes2.size() > 0) {
      attributes.putAll(attributes2);
    } else {
      attributes.clear();
    }
  }

  @Override
  public String toString() {
    return "GeodatabaseFeature [geometry=" + geometry + ", attributes=" + attributes + ", table=" + table
        + ", oid=" + objectId + "]";
  }

  @Override
  public Symbol getSymbol() {
    // The symbol is resolved by the owning table, so this requires a non-null table.
    return table.getSymbol(this);
  }

}
