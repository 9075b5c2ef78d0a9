package com.esri.core.analysis;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.StorageUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.renderer.UniqueValueRenderer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The LineOfSight analysis function inspects a raster of terrain heights to determine which
 * locations in the raster can be seen from a given origination point (the observer), and which
 * cannot be seen from that point. The observer can be at any location - above, below or at the same
 * height as terrain. Invisible locations are those that are shadowed by the terrain surrounding the
 * observer. The observer can be moved by calling setObserver.
 * 
 */
public class LineOfSight implements Function {
  static {
    // On JVMs other than Android no libraries are loaded here, so the native methods below only
    // link where the host has already loaded them.
    String runtimeName = System.getProperty("java.runtime.name");

    // The property is read without a null check, so a runtime that does not set java.runtime.name
    // fails class initialization with a NullPointerException.
    if (runtimeName.contains("Android")) {
      // The three libraries are loaded in this order, each before the one after it, so that they
      // link in sequence.
      System.loadLibrary("RSSupport");
      System.loadLibrary("rs.main");
      System.loadLibrary("render_script_analysis");
    }
  }

  private final String name = "Line of Sight";

  /**
   * Zero means no native object: either creation returned zero or dispose has already run. Every
   * accessor checks it before calling into native code.
   */
  private long handle = 0;

  native long nativeCreate(String path_, String tempDir);

  native void nativeClose(long handle);

  native void nativeSetObserver(long handle, double x, double y);

  native double[] nativeGetObserver(long handle);

  native void nativeSetTarget(long handle, double x, double y);

  native double[] nativeGetTarget(long handle);

  native void nativeSetTargetZOffset(long handle, double offset);

  native double nativeGetTargetZOffset(long handle);

  native void nativeSetObserverZOffset(long handle, double offset);

  native double nativeGetObserverZOffset(long handle);

  native void nativeSetSightRenderers(long handle, String rendererJSONNonObstructed,
      String rendererJSONObstructed);

  /**
   * Initializes the LineOfSight Function.
   * 
   * @param path The path to the raster data.
   * @throws FileNotFoundException
   */
  public LineOfSight(String path) throws FileNotFoundException {
    // This prints on every construction, not once per process.
    System.out
        .println("The LineOfSight class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");

    // The path is validated before any native call, so a bad path never reaches nativeCreate.
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("The path to the raster data cannot be null or empty string.");
    }
    if (!new File(path).exists()) {
      throw new FileNotFoundException("Could not find file located at: " + path);
    }

    try {
      // The working directory is handed to the native side as its scratch location for temporary
      // output.
      handle = nativeCreate(path, StorageUtil.getWorkingDirectory().getAbsolutePath());
    } catch (Exception ex) {
      // Any failure is wrapped as an unchecked exception, so callers only see
      // FileNotFoundException for the missing-file case.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getId() {
    // This returns the native handle, which is 0 once the object is disposed. LineOfSightLayer
    // uses 0 to mean the function is unusable.
    return handle;
  }

  /**
   * Returns the current Observer location in input raster coordinates.
   * 
   * @return the Observer location
   */
  public Point getObserver() {
    Point result = null;
    if (handle != 0) {
      double[] res = nativeGetObserver(handle);
      // Only a three-element result (x, y, z) becomes a Point; any other shape yields null.
      if (res != null && res.length == 3) {
        result = new Point(res[0], res[1], res[2]);
      }
    }
    return result;
  }

  /**
   * Sets the Observer location in input raster coordinates.
   * 
   * @param newObserver the Observer location
   */
  public void setObserver(Point newObserver) {
    // Only x and y are passed on. The z of the given point is ignored; the height comes from
    // setObserverZOffset instead.
    if (handle != 0 && newObserver != null && !newObserver.isEmpty()) {
      nativeSetObserver(handle, newObserver.getX(), newObserver.getY());
    }
  }

  /**
   * Gets the vertical offset of the Function's Observer.
   * 
   */
  public double getObserverZOffset() {
    // -1.0 is returned when disposed, which cannot be told apart from a real offset of -1.
    double result = -1.0;
    if (handle != 0) {
      result = nativeGetObserverZOffset(handle);
    }
    return result;
  }

  /**
   * Sets the vertical offset of the Function's Observer.
   * 
   * @param newZOffset the vertical offset of the Observer.
   */
  public void setObserverZOffset(double newZOffset) {
    if (handle != 0) {
      nativeSetObserverZOffset(handle, newZOffset);
    }
  }

  /**
   * Returns the current Target location in input raster coordinates.
   * 
   * @return the Target location
   */
  public Point getTarget() {
    Point result = null;
    if (handle != 0) {
      double[] res = nativeGetTarget(handle);
      if (res != null && res.length == 3) {
        result = new Point(res[0], res[1], res[2]);
      }
    }
    return result;

  }

  /**
   * Sets the Target location in input raster coordinates.
   * 
   * @param newTarget the Target location
   */
  public void setTarget(Point newTarget) {
    // A null or empty target is ignored silently rather than rejected.
    if (handle != 0 && newTarget != null && !newTarget.isEmpty()) {
      nativeSetTarget(handle, newTarget.getX(), newTarget.getY());
    }
  }

  /**
   * Returns the vertical offset of the line-of-sight Function's Target.
   * 
   */
  public double getTargetZOffset() {
    // -1.0 signals a disposed function and is ambiguous with a real offset of -1.
    double result = -1.0;
    if (handle != 0) {
      result = nativeGetTargetZOffset(handle);
    }
    return result;
  }

  /**
   * Sets the vertical offset of the line-of-sight Function's Target.
   * 
   * @param newZOffset the vertical offset of the Target.
   */
  public void setTargetZOffset(double newZOffset) {
    if (handle != 0) {
      nativeSetTargetZOffset(handle, newZOffset);
    }
  }

  /**
   * Sets custom UniqueValueRenderers to be used for the output of this Function. A renderer is only
   * used if it has unique value infos and its first field is "visibility".
   * 
   * @param customRendererOnNonAccessed Optional parameter. A UniqueValueRenderer with custom symbol
   *        symbology for the not accessed locations. If none is specified then the default is used.
   * @param customRendererOnxAcessed Optional parameter. A UniqueValueRenderer with custom symbol
   *        symbology for the accessed locations. If none is specified then the default is used.
   */
  public void setSightRenderers(UniqueValueRenderer customRendererOnNonAccessed, UniqueValueRenderer customRendererOnxAcessed) {
    try {
      if (handle != 0) {
        // A renderer that fails the visibility check is sent as null, which the doc treats as
        // using the default.
        String rendererJSONNonObstructed = hasVisibilityRenderer(customRendererOnNonAccessed) ? customRendererOnNonAccessed.toJson()
            : null;
        String rendererJSONObstructed = hasVisibilityRenderer(customRendererOnxAcessed) ? customRendererOnxAcessed.toJson()
            : null;

        nativeSetSightRenderers(handle, rendererJSONNonObstructed, rendererJSONObstructed);
      }
    } catch (Exception ex) {
      // Serialization or native errors surface as an unchecked RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  private boolean hasVisibilityRenderer(UniqueValueRenderer renderer) {
    // All of these must hold: non-null, at least one unique value info, and the first field equal
    // to "visibility".
    return renderer != null && renderer.getUniqueValueInfos() != null
        && renderer.getUniqueValueInfos().size() > 0 && "visibility".equals(renderer.getField1());
  }

  /**
   * Returns a layer that displays the output of this Function.
   * 
   * @return the layer that displays the output of this Function.
   */
  public Layer getOutputLayer() {
    // A new layer is built on each call, and each one attaches this same native function.
    return new LineOfSightLayer(this);
  }

  @Override
  public void dispose() {
    if (handle != 0) {
      // Clearing the handle after closing makes a second dispose, or the later finalize, do
      // nothing.
      nativeClose(handle);
      handle = 0;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The finalizer closes the native object if dispose was never called.
    dispose();
  }

}
