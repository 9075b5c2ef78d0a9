package com.esri.core.analysis;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.StorageUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.raster.FunctionRasterSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * The Viewshed analysis function inspects a raster of terrain heights to determine which locations
 * in the raster can be seen from a given origination point (the observer), and which cannot be
 * seen from that point. The observer can be at any location - above, below or at the same height as
 * terrain. Invisible locations are those that are shadowed by the terrain surrounding the
 * observer.
 * <p>
 * After creating a viewshed function a location can be set as the observer of the function. This
 * observer location can be further split into an (x,y) location, and a z location. The (x,y)
 * component of the observer is interpreted in terms of the input raster coordinates. The z
 * component represents the elevation of the observer above the terrain surface at the (x, y)
 * location of the observer in input raster coordinates. The z component represents an offset from
 * the surface. The units of the observer location z component is the same as the input raster.
 */
public class Viewshed implements Function {
  static {
    // The property is read without a null check, so a missing java.runtime.name fails class
    // initialization.
    String runtimeName = System.getProperty("java.runtime.name");

    // On JVMs other than Android no libraries are loaded here.
    if (runtimeName.contains("Android")) {
      System.loadLibrary("RSSupport");
      System.loadLibrary("rs.main");
      System.loadLibrary("render_script_analysis");
    }
  }

  private final String name = "Viewshed";
  /**
   * Zero means there is no native object, either because creation returned zero or because the
   * function was disposed.
   */
  private long handle = 0;

  native long nativeCreate(String path_, String tempDir);

  native void nativeClose(long handle);

  native void nativeSetObserver(long handle, double x, double y);

  native double[] nativeGetObserver(long handle);

  native void nativeSetObserverZOffset(long handle, double offset);

  native double nativeGetObserverZOffset(long handle);

  native void nativeSetNoDataColor(long handle, int color);

  native void nativeSetVisibleColor(long handle, int color);

  native void nativeSetNonVisibleColor(long handle, int color);

  /**
   * Initializes the Viewshed Function.
   * 
   * @param path The path to the raster data.
   * @throws FileNotFoundException
   */
  public Viewshed(String path) throws FileNotFoundException {
    System.out
        .println("The Viewshed class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");

    // The path is validated before any native call.
    if (StringUtil.isNullOrEmpty(path)) {
      throw new IllegalArgumentException("The path to the raster data cannot be null or empty string.");
    }
    if (!new File(path).exists()) {
      throw new FileNotFoundException("Could not find file located at: " + path);
    }

    try {
      // The working directory is given to the native side as its temporary directory.
      handle = nativeCreate(path, StorageUtil.getWorkingDirectory().getAbsolutePath());
    } catch (Exception ex) {
      // Native failures are wrapped as unchecked exceptions.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns a {@link com.esri.core.raster.FunctionRasterSource FunctionRasterSource} object over
   * the Viewshed function.
   * 
   * @return a {@link com.esri.core.raster.FunctionRasterSource FunctionRasterSource} over the
   *         Viewshed function.
   */
  public FunctionRasterSource getOutputFunctionRasterSource() {
    // The source wraps this function alone. Disposing the Viewshed invalidates the source's
    // function id.
    FunctionRasterSource functionRasterSource = new FunctionRasterSource();

    LinkedList<Function> functionLL = new LinkedList<Function>();
    functionLL.add(this);

    functionRasterSource.setFunctions(functionLL);

    return functionRasterSource;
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
      // Only an (x, y, z) triple becomes a Point; any other shape yields null.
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
    // Only x and y are passed on. Height is set separately through setObserverZOffset.
    if (handle != 0 && newObserver != null && !newObserver.isEmpty()) {
      nativeSetObserver(handle, newObserver.getX(), newObserver.getY());
    }
  }

  /**
   * Returns the vertical offset of the viewshed Function's Observer.
   * 
   */
  public double getObserverZOffset() {
    // -1.0 signals a disposed function and is ambiguous with a real offset of -1.
    double result = -1.0;
    if (handle != 0) {
      result = nativeGetObserverZOffset(handle);
    }
    return result;
  }

  /**
   * Sets the vertical offset of the viewshed Function's Observer.
   * 
   * @param newZOffset the vertical offset of the Observer.
   */
  public void setObserverZOffset(double newZOffset) {
    if (handle != 0) {
      nativeSetObserverZOffset(handle, newZOffset);
    }
  }

  @Override
  public long getId() {
    return handle;
  }

  @Override
  public void dispose() {

    // Zeroing the handle makes repeated dispose calls, and the finalizer, no-ops.
    if (handle != 0) {
      nativeClose(handle);
      handle = 0;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }
}
