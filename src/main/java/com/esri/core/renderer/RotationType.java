package com.esri.core.renderer;

import java.util.Locale;

/**
 * Defines the representation used for mapping the renderer's rotation field.
 */
public enum RotationType {
  /**
   * The angle's origin is East, and measured counter-clockwise from the X axis in the range
   * of +-infinity.
   * 
   */
 ARITHMETIC,

  /**
   * The angle's origin is North, and measured clockwise from the Y axis in the range of
   * +-infinity.
   */
  GEOGRAPHIC;

  /**
   * ENGLISH keeps the lower-casing independent of the default locale; e.g. GEOGRAPHIC gives
   * "geographic".
   */
  public final String getValue() {
    return name().toLowerCase(Locale.ENGLISH);
  }
  
  
  /**
   * Compares against the constant names ignoring case, so "geographic" also matches; null or
   * unknown text returns null.
   */
  public static RotationType fromString(String v) {
    RotationType rt = null;
    
    if (v != null) {
      RotationType[] values = RotationType.values();
      
      for (RotationType rot: values) {
        if (v.equalsIgnoreCase(rot.toString())) {
          rt = rot;
          break;
        }
      }
    }
      
      return rt;
  }
  
};
