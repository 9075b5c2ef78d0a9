/*
 * Holds one geocode match: the address text, an integer score, an optional extent and a map of
 * attributes, plus the location and spatial reference inherited from LocatorResult. An instance is
 * filled either by fromJson, which reads one JSON object, or by the package-private setters, which
 * decode Esri shape bytes and alternating name/value arrays. fromJson accepts both flat fields
 * (address or name, location, score, attributes) and a nested feature object holding geometry and
 * attributes. equals and hashCode compare address, attributes, location and score, but not extent
 * or spatial reference.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the response from a geocode operation. The result of a successful
 * geocode contains the location and a set of address fields, including the
 * complete address and a score.
 */
public class LocatorGeocodeResult extends LocatorResult {

  private Envelope extent;
  private String address;
  private int score;
  /**
   * Package-private and returned as the same map by getAttributes, so changes made through the
   * getter also change equals and hashCode.
   */
  HashMap<String, String> attributes = new HashMap<String, String>();

  /**
   * Gets the address.
   * 
   * @return The address.
   */
  public String getAddress() {
    return address;
  }

  /**
   * Gets the score.
   * 
   * @return The score.
   */
  public int getScore() {
    return score;
  }

  /**
   * Gets the extent.
   * 
   * @return The extent.
   */
  public Envelope getExtent() {
    return extent;
  }

  /**
   * Gets the attributes.
   * 
   * @return The attributes.
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    // Equivalent to starting from 1 and applying prime * result + hash, so it keeps the usual
    // pattern while hashing the same four fields that equals compares.
    int result = prime + (address == null ? 0 : address.hashCode());
    result = prime * result + (attributes == null ? 0 : attributes.hashCode());
    result = prime * result + (location == null ? 0 : location.hashCode());
    result = prime * result + score;
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
    if (address == null) {
      if (other.address != null)
        return false;
    } else if (!address.equals(other.address))
      return false;
    if (attributes == null) {
      if (other.attributes != null)
        return false;
    } else if (!attributes.equals(other.attributes))
      return false;
    if (location == null) {
      if (other.location != null)
        return false;
    } else if (!location.equals(other.location))
      return false;
    if (score != other.score)
      return false;
    return true;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("GeocodeResult [address=");
    builder.append(address);
    builder.append(", location=[");
    if (location != null) {
      // Only x and y are printed; a null location prints as empty brackets.
      builder.append(location.getX() + ", " + location.getY());
    }
    builder.append("], score=");
    builder.append(score);
    builder.append(", attributes=");
    builder.append(attributes);
    builder.append(", spatialReference=");
    builder.append("[");

    // Prints as [id,text], or [] when no spatial reference is set.
    if (spatialreference != null) {
      builder.append(spatialreference.getID());
      builder.append(",");
      builder.append(spatialreference.getText());
    }
    builder.append("]");
    builder.append("]");
    return builder.toString();
  }

  /**
   * Parses a geocode result from JSON.
   * 
   * @param parser The parser positioned on the result object.
   * @return LocatorGeocodeResult
   * @throws JsonParseException
   */
  public static LocatorGeocodeResult fromJson(JsonParser parser) throws JsonParseException {
    // The parser must sit on the object's start token; each pass of the loop reads a field name,
    // then advances to that field's value.
    if (!JsonGeneratorUtil.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }
    LocatorGeocodeResult instance = new LocatorGeocodeResult();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String currentFieldName = parser.getCurrentName();
      // Each branch below must consume its whole value, so that the next nextToken lands on the
      // next field name or on END_OBJECT.
      parser.nextToken();
      if ("address".equals(currentFieldName)) {
        instance.address = parser.getText();
      } else if ("name".equals(currentFieldName)) {
        // Both name and address write the address, so whichever appears later in the object wins.
        instance.address = parser.getText();
      } else if ("extent".equals(currentFieldName)) {
        MapGeometry mg = JsonGeneratorUtil.readMapGeometry(parser);
        if (mg != null) {
          // A null MapGeometry leaves extent null.
          instance.extent = (Envelope) mg.getGeometry();
        }
      } else if ("feature".equals(currentFieldName)) {
        // Walks the feature object, taking its geometry as the location and its attributes into
        // the shared map.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String chilCurrentFieldName = parser.getCurrentName();
          parser.nextToken();
          if ("geometry".equals(chilCurrentFieldName)) {
            MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
            instance.location = mg != null ? (Point) mg.getGeometry() : null;
          } else if ("attributes".equals(chilCurrentFieldName)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
              String subChildCurrentFieldName1 = parser.getCurrentName();
              parser.nextToken();
              instance.attributes.put(subChildCurrentFieldName1, parser.getText());
            }
            // The score comes from the attribute text after trimming, so " 87 " gives 87; text
            // that Integer.parseInt rejects, such as "87.5", leaves the score at its earlier value
            // (0 by default).
            String scoreAsString = instance.attributes.get("Score");
            if (scoreAsString != null) {
              try {
                instance.score = Integer.parseInt(scoreAsString.trim());
              } catch (Exception e) {
              }
            }
          }
        }
      } else if ("location".equals(currentFieldName)) {
        MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
        instance.location = (Point) mg.getGeometry();
      } else if ("score".equals(currentFieldName)) {
        instance.score = parser.getIntValue();
      } else if ("attributes".equals(currentFieldName)) {
        // Top-level attributes go into the same map as the feature attributes, and a repeated key
        // overwrites the earlier value; values are stored as text.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String attributeName = parser.getCurrentName();
          parser.nextToken();
          instance.attributes.put(attributeName, parser.getText());
        }
      } else {
        // Skips nested objects or arrays of unknown fields; for a scalar value it does nothing,
        // and the loop moves on.
        parser.skipChildren();
      }

    }
    // The exact key "Score" is dropped so that the score is exposed only through getScore; keys
    // with other casing stay in the map.
    instance.attributes.remove("Score");
    return instance;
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
   * Sets the attributes.
   * 
   * @param namesAndValues
   *          Alternating attribute names and values.
   */
  void setAttributes(String[] namesAndValues) {
    if (namesAndValues == null)
      return;

    // Reads pairs at (i, i+1); with length 5, pairs 0–1 and 2–3 are stored and index 4 is ignored.
    // A repeated name overwrites the earlier value.
    for (int i = 0; i < namesAndValues.length - 1; i += 2) {
      String name = namesAndValues[i];
      String value = namesAndValues[i + 1];
      attributes.put(name, value);
    }
  }

  /**
   * Sets the location.
   * 
   * @param location
   *          The location.
   */
  void setPoint(byte[] location) {
    // Decodes the bytes as a POINT shape; null clears the location.
    this.location = location == null ? null : (Point) GeometryEngine.geometryFromEsriShape(location, Geometry.Type.POINT);
  }

  /**
   * Sets the score.
   * 
   * @param score
   *          The score.
   */
  void setScore(int score) {
    this.score = score;
  }

  /**
   * Sets the extent.
   * 
   * @param extent
   *          The extent.
   */
  void setExtent(byte[] extent) {
    // Decodes the bytes as an ENVELOPE shape; null clears the extent.
    this.extent = (extent == null) ? null : (Envelope) GeometryEngine.geometryFromEsriShape(extent, Geometry.Type.ENVELOPE);
  }

  /**
   * Sets the address.
   * 
   * @param address
   *          The address.
   */
  void setAddress(String address) {
    this.address = address;
  }

}
