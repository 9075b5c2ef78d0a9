package com.esri.core.internal.geometry;

/**
 * Codes 1 to 8 convert a notation to points, and codes 21 to 28 convert points back, in the same
 * order of notations.
 */
public enum ConversionType {
  /** 
   * Degrees decimal minutes to point.
   */
  DEGREES_DECIMAL_MINUTES_TO_POINTS(1),

  /** 
   * Decimal degrees to point.
   */
  DECIMAL_DEGREES_TO_POINTS(2),

  /** 
   * Degrees minutes seconds to point.
   */
  DEGREES_MINUTUES_SECONDS_TO_POINT(3),

  /** 
   * GARS to point.
   */
  GARS_TO_POINTS(4),

  /** 
   * Georef to point.
   */
  GEOREF_TO_POINTS(5),

  /** 
   * MGRS to point.
   */
  MGRS_TO_POINTS(6),

  /** 
   * USNG to point.
   */
  USNG_TO_POINTS(7),

  /** 
   * UTM to point.
   */
  UTM_TO_POINTS(8),

  /** 
   * Point to degrees decimal minutes.
   */
  POINTS_TO_DEGREES_DECIMAL_MINUTES(21),

  /** 
   * Point to decimal degrees.
   */
  POINTS_TO_DECIMAL_DEGREES(22),

  /** 
   * Point to degrees minutes seconds.
   */
  POINTS_TO_DEGREES_MINUTES_SECONDS(23),

  /** 
   * Point to GARS.
   */
  POINTS_TO_GARS(24),

  /** 
   * Point to Georef.
   */
  POINTS_TO_GEOREF(25),

  /** 
   * Point to MGRS.
   */
  POINTS_TO_MGRS(26),

  /** 
   * Point to USNG.
   */
  POINTS_TO_USNG(27),

  /** 
   * Point to UTM.
   */
  POINTS_TO_UTM(28);
  
  private int code;

  private ConversionType(int code) {
    this.code = code;
  }

  public final int getCode() {
    return code;
  }
  
  /**
   * Linear scan. An unknown code such as 9 or 20 returns null, so callers must check the result.
   */
  public static ConversionType fromCode(int code) {
    for (ConversionType type : values())
      if (type.getCode() == code)
        return type;
    return null;
  }
}
