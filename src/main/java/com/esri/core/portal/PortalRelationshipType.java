/*
 * Maps each predefined portal relationship type to the string it is sent and read as; toString
 * returns that string, and fromValue scans every constant for an exact match.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Enumeration for Predefined Portal relationship types.
 */
public enum PortalRelationshipType {
  FEATURED_ITEMS2ITEM("FeaturedItems2Item"), WMA2CODE("WMA2Code"), MAP2SERVICE(
      "Map2Service"), SERVICE2DATA("Service2Data"), MOBILE_APP2CODE(
      "MobileApp2Code"), MAP2FEATURECOLLECTION("Map2FeatureCollection");

  String value;

  PortalRelationshipType(String value) {
    this.value = value;
  }

  public final String toString() {
    return value;
  }

  static PortalRelationshipType fromValue(String value) {
    for (PortalRelationshipType e : EnumSet
        .allOf(PortalRelationshipType.class)) {
      // The match is case-sensitive; a null value matches no constant and yields null.
      if (e.toString().equals(value))
        return e;
    }
    return null;
  }

}
