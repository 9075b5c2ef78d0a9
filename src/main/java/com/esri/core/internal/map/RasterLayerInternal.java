/*
 * Static bridge from Java raster-layer calls to native code keyed by a long handle. The
 * brightness, contrast and gamma accessors first test the handle against zero. On a zero handle
 * the getters return Float.NaN and the setters return silently, so callers get a neutral result
 * instead of a native call. The renderer is passed across as its JSON text rather than as an
 * object.
 */
package com.esri.core.internal.map;

import com.esri.core.renderer.RasterRenderer;

/**
 * Provide an internal way to access native Layer.
 */
public class RasterLayerInternal {
  /**
   * Returns false, with no native call, when either the layer handle or the file source handle is
   * zero.
   */
  public static boolean bindFileSource(long pHandle, long pFileSource) {
    if (pHandle == 0 || pFileSource == 0)
      return false;
    return nativeBindFileSource(pHandle, pFileSource);
  }

  public static long createLayer(Object source) {
    return nativeCreateLayer(source);
  }

  /**
   * A null renderer is ignored. Any exception from toJson or from the native call is rethrown as a
   * RuntimeException that wraps the original.
   */
  public static void setRenderer(long pHandle, RasterRenderer renderer) {
    try {
      if (renderer != null) {
        String json = renderer.toJson();
        nativeSetRenderer(pHandle, json);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * NaN marks a missing layer; callers must test it with Float.isNaN, since NaN == NaN is false.
   */
  public static float getBrightness(long pHandle) {
    if (pHandle == 0)
      return Float.NaN;
    return nativeGetBrightness(pHandle);
  }

  public static void setBrightness(long pHandle, float value) {
    if (pHandle == 0)
      return;
    nativeSetBrightness(pHandle, value);
  }

  public static float getContrast(long pHandle) {
    if (pHandle == 0)
      return Float.NaN;
    return nativeGetContrast(pHandle);
  }

  public static void setContrast(long pHandle, float value) {
    if (pHandle == 0)
      return;
    nativeSetContrast(pHandle, value);
  }
  
  public static float getGamma(long pHandle) {
    if (pHandle == 0)
      return Float.NaN;
    return nativeGetGamma(pHandle);
  }

  public static void setGamma(long pHandle, float value) {
    if (pHandle == 0)
      return;
    nativeSetGamma(pHandle, value);
  }

  public static int getSpatialReference(long pHandle) {
    return nativeGetSpatialReference(pHandle);
  }

  private static native long nativeCreateLayer(Object source);

  private static native boolean nativeBindFileSource(long pHandle, long pFileSource) ;

  private static native void nativeSetRenderer(long pHandle, String json);

  private static native float nativeGetBrightness(long pHandle);

  private static native void nativeSetBrightness(long pHandle, float value);

  private static native float nativeGetContrast(long pHandle);

  private static native void nativeSetContrast(long pHandle, float value);

  private static native float nativeGetGamma(long pHandle);

  private static native void nativeSetGamma(long pHandle, float value);

  private static native int nativeGetSpatialReference(long pHandle);
}
