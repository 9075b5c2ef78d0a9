/*
 * Static wrappers that pass native layer handles, held as longs, to private native methods, and
 * screen out zero handles before the call where they check.
 */
package com.esri.core.internal.map;

/**
 * Provide an internal way to access native AnalysisLayer.
 */
public class AnalysisLayerInternal {
  /**
   * Returns false without calling native code if either value is zero, so zero acts as the "no
   * object" value for both.
   */
  public static boolean setAnalysisFunction(long pHandle, long pFunction) {
    if (pHandle == 0 || pFunction == 0)
      return false;
    return nativeSetAnalysisFunction(pHandle, pFunction);
  }

  /**
   * Returns the native result unchanged; no Java-side check is applied.
   */
  public static long createLayer() {
    return nativeCreateLayer();
  }
  
  public static boolean checkSpatialReference(long pHandle, int wkid) {
    if (pHandle != 0) {
      return nativeCheckSpatialReference(pHandle, wkid);
    } else
      return false;
  }

  private static native boolean nativeSetAnalysisFunction(long pHandle, long pFunction) ;
  private static native long nativeCreateLayer();
  private static native boolean nativeCheckSpatialReference(long pHandle, int srWKID);
}
