package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Identify parameters contain the arguments needed to perform an Identify Task.
 * @see IdentifyTask
 */
public class IdentifyParameters
{

  /**
   * Created by every constructor, so it is not null unless reassigned within the package.
   */
  com.esri.core.internal.tasks.identify.IdentifyParameters _params;

  /**
   * A layer mode to consider all layers specified by the layer ids
   */
  public static final int ALL_LAYERS = 0;

  /**
   * A layer mode to consider all visible layers specified by the layer ids
   */
  public static final int VISIBLE_LAYERS = 1;

  /**
   * A layer mode to consider the top most layer specified by the layer ids
   */
  public static final int TOP_MOST_LAYER = 2;

  /**
   * Initialize an IdentifyParameters object with the identify parameters
   *
   * @param geometry
   *          The geometry to be identified
   * @param extent
   *          The envelope that is being viewed on the screen
   * @param spatialReference
   *          The spatial reference of the map
   * @param layerIds
   *          An array of the layers to be included according to the layer option
   * @param width
   *          The width of the map
   * @param height
   *          The height of the map
   * @param dpi
   *          The dots per inch (dpi) value
   * @param returnGeometry
   *          Whether the identified features will have geometry
   */
  public IdentifyParameters(Geometry geometry, Envelope extent, SpatialReference spatialReference, int[] layerIds,
                            int width, int height, int dpi, boolean returnGeometry)
  {
    // Runs first so the internal object exists before any setter is called. Tolerance, layer mode,
    // max allowable offset and layer definitions are not set here and keep the internal defaults.
    this();
    _params.setGeometry(geometry);
    _params.setMapExtent(extent);
    _params.setLayerIds(layerIds);
    _params.setWidth(width);
    _params.setHeight(height);
    _params.setDpi(dpi);
    _params.setSpatialReference(spatialReference);
    _params.setReturnGeometry(returnGeometry);
  }

  /**
   * Initialize an IdentifyParameters object to default values
   */
  public IdentifyParameters()
  {
    _params = new com.esri.core.internal.tasks.identify.IdentifyParameters();
  }

  /**
   * Package-private so IdentifyTask can hand the internal object to the request.
   */
  com.esri.core.internal.tasks.identify.IdentifyParameters getParams()
  {
    return _params;
  }

  /**
   * Return whether the identified feature will have geometry.
   */
  public boolean getReturnGeometry()
  {
    return _params.isReturnGeometry();
  }

  /**
   * Set whether the identified feature will have geometry.
   */
  public void setReturnGeometry(boolean b)
  {
    _params.setReturnGeometry(b);
  }

  /**
   * Get the max allowable offset used to generate the geometry.
   */
  public double getMaxAllowableOffset()
  {
    return _params.getMaxAllowableOffset();
  }

  /**
   * Set the max allowable offset used to generate the geometry.
   */
  public void setMaxAllowableOffset(double offset)
  {
    _params.setMaxAllowableOffset(offset);
  }

  /**
   * Get an optional expression map, keyed by layer id, to filter layers.
   */
  public Map<String, String> getLayerDefs()
  {
    return _params.getLayerDefs();
  }

  /**
   * Set an optional expression map, keyed by layer id, to filter layers.
   */
  public void setLayerDefs(Map<String, String> layerDefs)
  {
    // The map is cast to HashMap, so callers must pass a HashMap or a subclass of it.
    _params.setLayerDefs((HashMap<String, String>) layerDefs);
  }

  /**
   * Set the geometry to be identified.
   *
   * @param geometry
   *          The geometry to identify.
   */
  public void setGeometry(Geometry geometry)
  {
    _params.setGeometry(geometry);
  }

  /**
   * Get the geometry to be identified.
   */
  public Geometry getGeometry()
  {
    return _params.getGeometry();
  }

  /**
   * Set the envelope that defines the extent of the current view that is being identified.
   *
   * @param env
   *          The extent of the current view.
   */
  public void setMapExtent(Envelope env)
  {
    _params.setMapExtent(env);
  }

  /**
   * Get the envelope that defines the extent of the current view that is being identified.
   */
  public Envelope getMapExtent()
  {
    return _params.getMapExtent();
  }

  /**
   * Set a spatial reference for all output geometries.
   */
  public void setSpatialReference(SpatialReference sp)
  {
    _params.setSpatialReference(sp);
  }

  /**
   * Get a spatial reference for all output geometries.
   */
  public SpatialReference getSpatialReference()
  {
    return _params.getSpatialReference();
  }

  /**
   * Set which layers to consider. The possible values are ALL_LAYERS, VISIBLE_LAYERS, and TOP_MOST_LAYER.
   */
  public void setLayerMode(int mode)
  {
    _params.setLayerOption(mode);
  }

  /**
   * Get which layers to consider. The possible values are ALL_LAYERS, VISIBLE_LAYERS, and TOP_MOST_LAYER.
   */
  public int getLayerMode()
  {
    return _params.getLayerOption();
  }

  /**
   * Sets the set of layers to be included in the identify operation.
   */
  public void setLayers(int[] layers)
  {
    _params.setLayerIds(layers);
  }

  /**
   * Gets the set of layers to be included in the identify operation.
   */
  public int[] getLayers()
  {
    return _params.getLayerIds();
  }

  /**
   * Set the screen's display width in pixels.
   */
  public void setMapWidth(int width)
  {
    _params.setWidth(width);
  }

  /**
   * Get the screen's display width in pixels.
   */
  public int getMapWidth()
  {
    return _params.getWidth();
  }

  /**
   * Set the screen's display height in pixels.
   */
  public void setMapHeight(int height)
  {
    _params.setHeight(height);
  }

  /**
   * Get the screen's display height in pixels.
   */
  public int getMapHeight()
  {
    return _params.getHeight();
  }

  /**
   * Set the pixel to inch conversion used in the pixel tolerance calculation.
   */
  public void setDPI(int dpi)
  {
    _params.setDpi(dpi);
  }

  /**
   * Get the pixel to inch conversion used in the pixel tolerance calculation.
   */
  public int getDPI()
  {
    return _params.getDpi();
  }

  /**
   * Set the tolerance to use.
   */
  public void setTolerance(int tolerance)
  {
    _params.setTolerance(tolerance);
  }

  /**
   * Get the tolerance to use.
   */
  public int getTolerance()
  {
    return _params.getTolerance();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Depends only on the internal object. For example, a null _params gives 31 * 1 + 0 = 31.
    result = prime * result + ((_params == null) ? 0 : _params.hashCode());
    return result;
  }

  /**
   * Two instances are equal exactly when their internal parameters are equal, which matches
   * hashCode.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    IdentifyParameters other = (IdentifyParameters) obj;
    if (_params == null)
    {
      if (other._params != null)
      {
        return false;
      }
    }
    else if (!_params.equals(other._params))
    {
      return false;
    }
    return true;
  }

}
