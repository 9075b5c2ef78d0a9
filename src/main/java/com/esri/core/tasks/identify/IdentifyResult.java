/*
 * Holds one feature returned by an identify operation and builds it from JSON. fromJson walks the
 * object's fields and fills the package-private fields directly; the public getters only read them
 * back. equals, hashCode and toString all cover the same six fields, so two results parsed from
 * the same JSON compare equal whenever their geometries' own equals agrees.
 */
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An IdentifyResult contains the results of the IdentifyTask operation.
 * @see IdentifyTask
 */
public class IdentifyResult implements Serializable
{
  private static final long serialVersionUID = 1L;
  int layerId;
  String layerName;
  /**
   * Always a String when built by fromJson, since the value is read with getText.
   */
  Object value;
  String displayFieldName;
  /**
   * Attribute values are likewise stored as text, so a numeric attribute 42 is held as the string
   * "42"; the map stays null when the JSON has no attributes field.
   */
  Map<String, Object> attributes;
  Geometry geometry;

  /**
   * Package-private, so callers get instances from fromJson; fields the JSON lacks stay 0 or null.
   */
  IdentifyResult()
  {
  }

  /**
   * The geometry of the identify result.
   */
  public Geometry getGeometry()
  {
    return geometry;
  }

  /**
   * Layer id associated with the identify result.
   */
  public int getLayerId()
  {
    return layerId;
  }

  /**
   * The layer name of the feature that was identified.
   */
  public String getLayerName()
  {
    return layerName;
  }

  /**
   * The value of the identify result.
   */
  public Object getValue()
  {
    return value;
  }

  /**
   * The result's display field name of the identified attribute.
   */
  public String getDisplayFieldName()
  {
    return this.displayFieldName;
  }

  /**
   * The result's attributes.
   */
  public Map<String, Object> getAttributes()
  {
    return this.attributes;
  }

  /**
   * Reads an identify result object from a JSON parser.
   *
   * @param jp
   *          The JSON parser.
   * @return an IdentifyResult object from the JSON result
   */
  public static IdentifyResult fromJson(JsonParser jp) throws JsonParseException
  {
    // The parser must be at the start of an object; otherwise an EsriServiceException is thrown
    // instead of an empty result being returned.
    if (!JsonGeneratorUtil.isObjectStart(jp))
      throw new EsriServiceException("This identify result cannot be parsed.");
    IdentifyResult identifyResult = new IdentifyResult();
    while (jp.nextToken() != JsonToken.END_OBJECT)
    {
      String name = jp.getCurrentName();
      // Moves from the field name to its value so the branches below read the value token.
      jp.nextToken();
      if ("layerId".equals(name))
      {
        identifyResult.layerId = jp.getIntValue();
      }
      else if ("layerName".equals(name))
      {
        identifyResult.layerName = jp.getText();
      }
      else if ("value".equals(name))
      {
        identifyResult.value = jp.getText();
      }
      else if ("displayFieldName".equals(name))
      {
        identifyResult.displayFieldName = jp.getText();
      }
      else if ("attributes".equals(name))
      {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Reads name-value pairs until the attributes object closes; each value is taken as one
        // scalar token.
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
          String fieldName = jp.getCurrentName();
          jp.nextToken();
          attributes.put(fieldName, jp.getText());
        }
        identifyResult.attributes = attributes;
      }
      else if ("geometry".equals(name))
      {
        identifyResult.geometry = JsonGeneratorUtil.readGeometry(jp);
      }
      else
      {
        // Unrecognised fields are skipped, with skipChildren consuming any nested object or array
        // so the loop stays on this object's field names.
        jp.skipChildren();
      }
    }
    return identifyResult;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
    result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
    // Each field is folded in with the multiply-by-31 scheme; null fields add 0, matching the null
    // handling in equals.
    result = prime * result + layerId;
    result = prime * result + ((layerName == null) ? 0 : layerName.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    // Compares the same fields hashCode uses, treating two nulls as equal.
    IdentifyResult other = (IdentifyResult) obj;
    if (attributes == null)
    {
      if (other.attributes != null)
        return false;
    }
    else if (!attributes.equals(other.attributes))
      return false;
    if (displayFieldName == null)
    {
      if (other.displayFieldName != null)
        return false;
    }
    else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    if (geometry == null)
    {
      if (other.geometry != null)
        return false;
    }
    else if (!geometry.equals(other.geometry))
      return false;
    if (layerId != other.layerId)
      return false;
    if (layerName == null)
    {
      if (other.layerName != null)
        return false;
    }
    else if (!layerName.equals(other.layerName))
      return false;
    if (value == null)
    {
      if (other.value != null)
        return false;
    }
    else if (!value.equals(other.value))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return "IdentifyResult [layerId=" + layerId + ", layerName=" + layerName + ", value=" + value
        + ", displayFieldName=" + displayFieldName + ", attributes=" + attributes + ", geometry=" + geometry + "]";
  }

}
