/*
 * Wraps a LineOfSight function in a map layer: the constructor stores the function, then initLayer
 * creates the native layer, attaches the function by its handle, picks a spatial reference and
 * sets the status.
 */
package com.esri.core.analysis;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;

/**
 * This layer handles results for a LineOfSight object.
 * 
 */
public class LineOfSightLayer extends Layer {
  private LineOfSight lineOfSight;

  /**
   * Initializes this object.
   * 
   * @param lineOfSight {@link com.esri.core.analysis.LineOfSight LineOfSight} object.
   */
  public LineOfSightLayer(LineOfSight lineOfSight) {
    // Must be set before initLayer, which reads its id.
    this.lineOfSight = lineOfSight;
    initLayer();
  }

  @Override
  protected long create() {
    return AnalysisLayerInternal.createLayer();
  }

  @Override
  protected void initLayer() {

    if (nativeHandle == 0) {
      nativeHandle = create();
    }

    // A disposed LineOfSight reports id 0, so it is not attached and the layer gets the error
    // status.
    if (nativeHandle != 0 && lineOfSight.getId() != 0) {
      try {
        // attach the line-of-sight function to the layer
        AnalysisLayerInternal.setAnalysisFunction(nativeHandle, lineOfSight.getId());

        // Stays null unless the native layer accepts WGS84.
        SpatialReference defaultSR = null;
        boolean sr84 = AnalysisLayerInternal.checkSpatialReference(nativeHandle,
            SpatialReference.WKID_WGS84);
        if (sr84) {
          defaultSR = SpatialReference.create(SpatialReference.WKID_WGS84);
        }

        setDefaultSpatialReference(defaultSR);

        setFullExtent(getFullExtent());

        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);

      } catch (Exception ex) {
        // Failures while attaching are logged and get the same status as a missing handle.
        Log.e("ArcGIS", "url = " + getUrl(), ex);
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
      }
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
    }
  }
}
