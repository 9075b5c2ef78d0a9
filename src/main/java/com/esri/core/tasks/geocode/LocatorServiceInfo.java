/*
 * Describes a geocode service: its input address fields, its single-line address field, its
 * candidate and intersection candidate output fields, its spatial reference, its locator
 * properties and its description. fromJson fills a new instance from one JSON object and hands
 * each field-description element to LocatorFieldInfo.fromJson. The package-private setters replace
 * whole fields, and the getters return the held lists and map themselves.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the properties included in a description of a geocode service.
 */
public class LocatorServiceInfo {

  /**
   * The lists start empty, so a response without one of these arrays yields an empty list rather
   * than null, unless a setter later replaces the list.
   */
  private List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();
  private List<LocatorFieldInfo> candidateFields = new ArrayList<LocatorFieldInfo>();
  private List<LocatorFieldInfo> intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
  /**
   * Stays null unless the JSON has singleLineAddressField or the setter is called.
   */
  private LocatorFieldInfo singleLineAddressField = null;
  private SpatialReference spatialReference;
  /**
   * Values are stored through getText, so numeric or boolean properties become strings; a repeated
   * key keeps the later value.
   */
  private Map<String, String> locatorProperties = new HashMap<String, String>();
  private String serviceDescription;

  /**
   * Gets the service description.
   * 
   * @return The service description.
   */
  public String getServiceDescription() {
    return serviceDescription;
  }

  /**
   * Gets the address fields.
   * 
   * @return The address fields.
   */
  public List<LocatorFieldInfo> getAddressFields() {
    return addressFields;
  }

  /**
   * Gets the single line address field.
   * 
   * @return The single line address field.
   */
  public LocatorFieldInfo getSingleLineAddressField() {
    return singleLineAddressField;
  }

  /**
   * Gets the candidate fields.
   * 
   * @return The candidate fields.
   */
  public List<LocatorFieldInfo> getCandidateFields() {
    return candidateFields;
  }

  /**
   * Gets the intersection candidate fields.
   * 
   * @return The intersection candidate fields.
   */
  public List<LocatorFieldInfo> getIntersectionCandidateFields() {
    return intersectionCandidateFields;
  }

  /**
   * Gets the spatial reference.
   * 
   * @return The spatial reference.
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Gets the locator properties.
   * 
   * @return The locator properties.
   */
  public Map<String, String> getLocatorProperties() {
    return locatorProperties;
  }

  /**
   * Parses a geocode service description from JSON.
   * 
   * @param parser The parser positioned on the service description object.
   * @return LocatorServiceInfo
   * @throws JsonParseException
   */
  public static LocatorServiceInfo fromJson(JsonParser parser) throws JsonParseException {
    // The parser must be on the object's start token, or parsing stops with EsriServiceException.
    if (!JsonGeneratorUtil.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }
    LocatorServiceInfo instance = new LocatorServiceInfo();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String currentFieldName = parser.getCurrentName();
      // Moves to the field's value; each branch must consume that value fully so that the next
      // nextToken reaches the next field name or END_OBJECT.
      parser.nextToken();
      if ("addressFields".equals(currentFieldName)) {
        // Each nextToken moves onto an array element, and LocatorFieldInfo.fromJson is called
        // there, so it must leave the parser on that element's end. An empty array ends at once
        // and adds nothing.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorFieldInfo lfi = LocatorFieldInfo.fromJson(parser);
          instance.addressFields.add(lfi);
        }
      } else if ("singleLineAddressField".equals(currentFieldName)) {
        // Parsed directly from the value token, which is a single object rather than an array.
        instance.singleLineAddressField = LocatorFieldInfo.fromJson(parser);
      } else if ("candidateFields".equals(currentFieldName)) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorFieldInfo lfi = LocatorFieldInfo.fromJson(parser);
          instance.candidateFields.add(lfi);
        }
      } else if ("intersectionCandidateFields".equals(currentFieldName)) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorFieldInfo lfi = LocatorFieldInfo.fromJson(parser);
          instance.intersectionCandidateFields.add(lfi);
        }
      } else if ("serviceDescription".equals(currentFieldName)) {
        instance.serviceDescription = parser.getText();
      } else if ("spatialReference".equals(currentFieldName)) {
        // Reads the spatial reference starting at its value token.
        instance.spatialReference = SpatialReference.fromJson(parser);
      } else if ("locatorProperties".equals(currentFieldName)) {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String key = parser.getCurrentName();
          parser.nextToken();
          String value = parser.getText();
          instance.locatorProperties.put(key, value);
        }
      } else {
        // Nested objects or arrays of unknown fields are skipped whole; scalar values need no
        // skipping.
        parser.skipChildren();
      }
    }
    return instance;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // The single-line address field is not included in this text.
    return "GeocodeServiceInfo [addressFields=" + addressFields + ", candidateFields=" + candidateFields + ", intersectionCandidateFields=" + intersectionCandidateFields + ", locatorProperties=" + locatorProperties + ", serviceDescription=" + serviceDescription + ", spatialReference=" + spatialReference + "]";
  }

  void setServiceDescription(String serviceDescription) {
    this.serviceDescription = serviceDescription;
  }

  /**
   * Stores the given list reference as-is, replacing the default empty list; the setters below do
   * the same for their fields.
   */
  void setAddressFields(List<LocatorFieldInfo> addressFields) {
    this.addressFields = addressFields;
  }

  void setSingleLineAddressField(LocatorFieldInfo singleLineAddressField) {
    this.singleLineAddressField = singleLineAddressField;
  }

  void setCandidateFields(List<LocatorFieldInfo> candidateFields) {
    this.candidateFields = candidateFields;
  }

  void setIntersectionCandidateFields(List<LocatorFieldInfo> intersectionCandidateFields) {
    this.intersectionCandidateFields = intersectionCandidateFields;
  }

  void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }
}
