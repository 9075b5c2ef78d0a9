package com.esri.core.analysis;

import com.esri.core.renderer.Colormap;
import com.esri.core.renderer.ColormapRenderer;

/**
 * A class responsible for applying/changing a colormap on the output of a viewshed.
 * 
 */
public class ViewshedColormapper {

  /**
   * Applies the color map in a {@link com.esri.core.renderer.ColormapRenderer ColormapRenderer}
   * object to a {@link com.esri.core.analysis.Viewshed Viewshed}.
   * 
   * @param viewshed the viewshed to which the colormap is to be applied.
   * @param colormapRenderer a {@link com.esri.core.renderer.ColormapRenderer ColormapRenderer}
   *        object from which the colormap will be extracted.
   */
  public static void applyColormap(Viewshed viewshed, ColormapRenderer colormapRenderer) {
    // A disposed viewshed has id 0, and the check below turns that into a no-op.
    long nativeHandle = viewshed.getId();

    if (colormapRenderer == null || colormapRenderer.getColormap() == null || nativeHandle == 0) {
      return;
    }

    Colormap colorMap = colormapRenderer.getColormap();

    // Only pixel values 1 (visible), 0 (non-visible) and -1 (no data) are used. Other entries and
    // null entries are skipped.
    for (Colormap.UniqueValue uniqueValue : colorMap.getUniqueValues()) {
      if (uniqueValue == null) {
        continue;
      }

      int value = uniqueValue.getPixelValue();
      int color = uniqueValue.getColor();

      // If a value appears more than once, the last entry in iteration order sets the color.
      if (value == 1) {
        viewshed.nativeSetVisibleColor(nativeHandle, color);
      } else if (value == 0) {
        viewshed.nativeSetNonVisibleColor(nativeHandle, color);
      } else if (value == -1) {
        viewshed.nativeSetNoDataColor(nativeHandle, color);
      }

    }

  }
}
