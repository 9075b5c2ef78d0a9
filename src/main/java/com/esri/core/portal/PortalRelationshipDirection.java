package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Enumeration for direction of the relationship.
 */
public enum PortalRelationshipDirection {
  /**
   * The direction of relationship is from source to target.
   */
  FORWARD("forward"),
  /**
   * The direction of relationship is from target to source.
   */
  REVERSE("reverse");

  String value;

  PortalRelationshipDirection(String value) {
    this.value = value;
  }

  public final String toString() {
    return value;
  }

  /**
   * This matches on the wire value such as "forward", not the constant name, and is
   * case-sensitive; unknown text returns null.
   */
  static PortalRelationshipDirection fromValue(String value) {
    for (PortalRelationshipDirection e : EnumSet
        .allOf(PortalRelationshipDirection.class)) {
      if (e.toString().equals(value))
        return e;
    }
    return null;
  }
}
