package com.esri.core.tasks.na;

/**
 * This property defines how the network traversal is calculated relative to the
 * facilities.
 */
public enum NATravelDirection {
  /**
   * The string is the service token; toString returns it and get matches on it.
   */
  FROM_FACILITY("esriNATravelDirectionFromFacility"),
  TO_FACILITY("esriNATravelDirectionToFacility"),
    
  /**
   * Uses the server default.
   */
  SERVER_DEFAULT("default");

  String mType;

  private NATravelDirection(String type) {
    mType = type;
  }

  @Override
  public final String toString() {
    return mType;
  }

  /**
   * Lookup by service token; an unknown or null token yields null rather than an exception.
   */
  public static NATravelDirection get(String type) {
    NATravelDirection returnType = null;
    NATravelDirection[] types = values();
    for (NATravelDirection travelDirection : types) {
      if (travelDirection.mType.equals(type)) {
        returnType = travelDirection;
        break;
      }
    }
    return returnType;
  }
}
