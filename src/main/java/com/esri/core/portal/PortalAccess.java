package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Access levels, each tied to the string form used in portal JSON, which toString returns.
 */
public enum PortalAccess {
  PRIVATE("private"), SHARED("shared"), ORGANIZATION("org"), PUBLIC("public");

  String value;

  private PortalAccess(String value) {
    this.value = value;
  }

  @Override
  public final String toString() {
    return value;
  }

  @SuppressWarnings("synthetic-access")
  static PortalAccess parseAccess(String access, boolean includeorg) {
    if (access != null) {
      for (PortalAccess item : EnumSet.allOf(PortalAccess.class)) {
        if (item.toString().equals(access)) {
          return item;
        }
      }
      if (includeorg && (access.equalsIgnoreCase("ORGANIZATION"))){
         return ORGANIZATION;
      }
    }
    return null;
  }
}
