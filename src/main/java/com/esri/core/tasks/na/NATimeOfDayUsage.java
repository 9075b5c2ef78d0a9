/*
 * Maps each time-of-day usage to the string the service uses for it. toString returns that string,
 * and get looks a string back up to its constant.
 */
package com.esri.core.tasks.na;

/**
 * How the time of day is used by the analysis.
 */
public enum NATimeOfDayUsage {
  START_TIME("esriNATimeOfDayUseAsStartTime"),
  END_TIME("esriNATimeOfDayUseAsEndTime"),
  NOT_USED("esriNATimeOfDayNotUsed"),
  
  /**
   * Uses the server default.
   */
  SERVER_DEFAULT("default");
  

  String mType;
  

  private NATimeOfDayUsage(String type) {
    mType = type;
  }

  @Override
  public final String toString() {
    return mType;
  }

  /**
   * Linear search by exact, case-sensitive match: get("default") gives SERVER_DEFAULT, while an
   * unknown string or null gives null.
   */
  public static NATimeOfDayUsage get(String type) {
    NATimeOfDayUsage returnType = null;
    NATimeOfDayUsage[] types = values();
    for (NATimeOfDayUsage timeOfDayUsage : types) {
      if (timeOfDayUsage.mType.equals(type)) {
        returnType = timeOfDayUsage;
        break;
      }
    }
    return returnType;
  }

}
