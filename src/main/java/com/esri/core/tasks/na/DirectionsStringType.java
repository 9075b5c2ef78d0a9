/*
 * Maps each directions string category to its service code; toString returns the code and
 * fromString looks it up in reverse.
 */
package com.esri.core.tasks.na;

public enum DirectionsStringType {
  GENERAL("esriDSTGeneral"),
  DEPART("esriDSTDepart"),
  ARRIVE("esriDSTArrive"),
  LENGTH("esriDSTLength"),
  TIME("esriDSTTime"),
  SUMMARY("esriDSTSummary"),
  TIME_WINDOW("esriDSTTimeWindow"),
  VIOLATION_TIME("esriDSTViolationTime"),
  WAIT_TIME("esriDSTWaitTime"),
  SERVICE_TIME("esriDSTServiceTime"),
  ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),
  CUMULATIVE_LENGTH("esriDSTCumulativeLength"),
  STREET_NAME("esriDSTStreetName"),
  ALT_NAME("esriDSTAltName"),
  BRANCH("esriDSTBranch"),
  TOWARD("esriDSTToward"),
  CROSS_STREET("esriDSTCrossStreet"),
  EXIT("esriDSTExit");

  /**
   * Service code for this constant, set once by the constructor.
   */
  String mValue;

  DirectionsStringType(String value) {
    mValue = value;
  }

  @Override
  public final String toString() {
    return mValue;
  }

  /**
   * Scans all constants and compares codes case-sensitively, so a null text matches none.
   */
  public static DirectionsStringType fromString(String text) {
    for (DirectionsStringType b : DirectionsStringType.values()) {
      if (b.mValue.equals(text)) {
        return b;
      }
    }
    // An unknown or null code returns null rather than throwing, so callers must check.
    return null;
  }
}
