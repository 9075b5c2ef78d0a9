package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the response from a reverse geocode operation. The result contains
 * the address fields found for the location.
 */
public class LocatorReverseGeocodeResult extends LocatorResult {

  /**
   * Package-visible and returned directly by getAddressFields, so callers share this same map.
   */
  HashMap<String, String> addressFields = new HashMap<String, String>();

  /**
   * Gets the address fields.
   * 
   * @return The address fields.
   */
  public Map<String, String> getAddressFields() {
    return addressFields;
  }

  /**
   * Parses a reverse geocode result from JSON.
   * 
   * @param parser The parser positioned on the result object.
   * @return LocatorReverseGeocodeResult
   */
  public static LocatorReverseGeocodeResult fromJson(JsonParser parser) {
    LocatorReverseGeocodeResult instance = new LocatorReverseGeocodeResult();
    // A closed parser yields an empty result with no address fields and no location, not an
    // exception.
    if (!parser.isClosed()) {
      if (!JsonGeneratorUtil.isObjectStart(parser)) {
        throw new EsriServiceException("This response cannot be parsed.");
      }
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String currentFieldName = parser.getCurrentName();
        parser.nextToken();
        if ("address".equals(currentFieldName)) {
          // Every value inside "address" is stored as its text form, so nested objects or arrays
          // are not expanded.
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String subChildCurrentFieldName1 = parser.getCurrentName();
            parser.nextToken();
            instance.addressFields.put(subChildCurrentFieldName1, parser.getText());
          }
        } else if ("location".equals(currentFieldName)) {
          MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
          // No null check here: a location the engine cannot read throws NullPointerException, and
          // a geometry that is not a point throws ClassCastException.
          instance.location = (Point) mg.getGeometry();
        } else {
          parser.skipChildren();
        }
      }
    }
    return instance;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("LocatorReverseGeocodeResult [addressFields=");
    builder.append(addressFields);
    builder.append(", location=[");
    if (location != null) {
      builder.append(location.getX() + ", " + location.getY());
    }
    builder.append("]");
    builder.append("]");
    return builder.toString();
  }

  /* (non-Javadoc)
   * @see com.esri.core.tasks.geocode.LocatorResult#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (addressFields == null ? 0 : addressFields.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see com.esri.core.tasks.geocode.LocatorResult#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The superclass already rejects null and a different class, so the class check below never
    // changes the outcome.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
    if (addressFields == null) {
      if (other.addressFields != null)
        return false;
    } else if (!addressFields.equals(other.addressFields))
      return false;
    return true;
  }

  /**
   * Sets the spatial reference.
   * 
   * @param spatialReferenceWkid
   */
  void setSpatialReference(String spatialReferenceWkid) {
    this.spatialreference = SpatialReference.create(spatialReferenceWkid);
  }

  /**
   * Sets the location from an Esri shape buffer.
   * 
   * @param location
   */
  void setPoint(byte[] location) {
    // The shape type is left unknown, so the bytes decide the geometry; a shape that is not a
    // point fails the cast. Unlike the geocode result, a null array is not handled here.
    this.location = (Point) GeometryEngine.geometryFromEsriShape(location, Geometry.Type.UNKNOWN);
  }

  /**
   * Sets the address fields.
   * 
   * @param namesAndValues Alternating field names and values.
   */
  void setAddressFields(String[] namesAndValues) {
    // The array must not be null. With an odd length the trailing name is dropped, and a repeated
    // name keeps its last value.
    for (int i = 0; i < namesAndValues.length - 1; i += 2) {
      String name = namesAndValues[i];
      String value = namesAndValues[i + 1];
      addressFields.put(name, value);
    }
  }
}
