package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Legend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Class to capture the layer structure of MapService
 */
public class ArcGISLayerInfo implements Serializable {
  /**
   * Fixed serialization version for this layer-structure record.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Default Constructor
   */
  public ArcGISLayerInfo() {
  }

  /**
   * Constructor
   * 
   * @param name 
   * @param id 
   */
  public ArcGISLayerInfo(String name, int id) {
    this.name = name;
    this.id = id;
  }

  /**
   * Constructor
   * 
   * @param name 
   * @param id 
   * @param parentLayer 
   */
  public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parentLayer) {
    this.name = name;
    this.id = id;
    this.parentLayer = parentLayer;
  }

  /**
   * Get LayerServiceInfo
   * 
   * @return 
   */
  public LayerServiceInfo getLayerServiceInfo() {
    return layerServiceInfo;
  }

  /**
   * Get ArcGISLayerInfo list
   * 
   * @return 
   */
  public ArcGISLayerInfo[] getLayers() {
    // Returns a snapshot array, so changes to the returned array do not alter the child list;
    // layers is final and set at declaration, so the null branch is never taken.
    return layers == null  ? null :layers.toArray(new ArcGISLayerInfo[0]);
  }

  /**
   * Add ArcGISLayerInfo
   * 
   * @param layerInfo 
   */
  void addLayer(ArcGISLayerInfo layerInfo) {
    // Package-private; the child list is built only inside this package, so outside code cannot
    // add children.
    layers.add(layerInfo);
  }

  /**
   * Get visibility
   * 
   * @return 
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Set visibility
   * 
   * @param visible 
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Get name of the layer
   * 
   * @return 
   */
  public String getName() {
    return name;
  }

  /**
   * Get ID of the layer
   * 
   * @return 
   */
  public int getId() {
    return id;
  }

  /**
   * Get parent ArcGISLayerInfo
   * 
   * @return 
   */
  public ArcGISLayerInfo getParentLayer() {
    return parentLayer;
  }

  /**
   * Get minimum display scale for the layer
   * 
   * @return 
   */
  public double getMinScale() {
    return minScale;
  }

  void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  /**
   * Get maximum display scale for the layer
   * 
   * @return 
   */
  public double getMaxScale() {
    return maxScale;
  }

  void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  /**
   * Get the Legend objects. 
   * 
   * @return list of Legend objects. 
   */
  public List<Legend> getLegend() {
    return legend;
  }

  /**
   * Set the Legend object.
   * 
   * @param legends list of Legend objects.
   */
  public void setLegend(List<Legend> legends) {
    this.legend = legends;
  }

  /**
   * Get the flag to decide if show legend information or not.
   * The value is also affected by its root parent ArcGISLayerInfo's value. 
   * 
   * @return value to show legend info or not.
   */
  public boolean isShowLegend() {
    // A layer shows its legend only if its own flag and its root ancestor's flag are both true;
    // flags of intermediate parents are ignored.
    boolean ret = showLegend;
    if (getParentLayer() != null) {
      ret &= isRootShowLegend(getParentLayer());
    }
    return ret;
  }
  
  /**
   * Recursive function to get the root parent ArcGISLayerInfo object's 
   * value of showLegend.
   * 
   * @param parentLayer parent layer info object
   * @return the value of showLegend.
   */
  private boolean isRootShowLegend(ArcGISLayerInfo parentLayer) {
    if (parentLayer.getParentLayer() == null) {
      return parentLayer.showLegend;
    }
    return isRootShowLegend(parentLayer.getParentLayer());
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
        + visible + ", minScale=" + minScale + ", maxScale=" + maxScale
        + ",isShowLegend=" + showLegend + "]";
  }

  /**
   * Parse JSON to construct a ArcgisLayerInfo object.
   * 
   * @param jsonP 
   * @return an ArcgisLayerInfo object.
   * @throws JsonParseException 
   */
  public static ArcGISLayerInfo fromJson(JsonParser jsonP)
      throws JsonParseException {
    // Returns null instead of throwing when the parser is not at an object start.
    boolean b = JsonGeneratorUtil.isObjectStart(jsonP);
    if (!b) {
      return null;
    }

    ArcGISLayerInfo layerInfo = new ArcGISLayerInfo();
    String key = null;
    while (jsonP.nextToken() != JsonToken.END_OBJECT) {

      key = jsonP.getCurrentName();
      // Moves from the field name to its value; every branch must use the whole value, or skip it,
      // before the next loop pass.
      jsonP.nextToken();

      if ("layerId".equals(key)) {
        layerInfo.id = jsonP.getIntValue();
      } else if ("layerName".equals(key)) {
        layerInfo.name = jsonP.getText();
      } else if ("layerType".equals(key)) {
        layerInfo.layerType = jsonP.getText();
      } else if ("minScale".equals(key)) {
        layerInfo.minScale = jsonP.getDoubleValue();
      } else if ("maxScale".equals(key)) {
        layerInfo.maxScale = jsonP.getDoubleValue();
      } else if ("legend".equals(key)) {
        List<Legend> legends = new ArrayList<Legend>();
        // A legend that is not an array still yields an empty list, so after parsing, getLegend is
        // non-null whenever the key was present.
        if (jsonP.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jsonP.nextToken() != JsonToken.END_ARRAY) {
            Legend legend = Legend.fromJson(jsonP);
            legends.add(legend);
          }
        }        
        layerInfo.setLegend(legends);
      } else {
        // Unknown keys are skipped, including nested objects or arrays, so the parser stays in
        // step with the outer object.
        jsonP.skipChildren();
      }
    }
    return layerInfo;  
  } 

  String name;
  int id;
  boolean visible;
  String layerType;
  double minScale = 0.0;
  double maxScale = 0.0;
  List<Legend> legend;
  boolean showLegend = true; 
  LayerServiceInfo layerServiceInfo;
  ArcGISLayerInfo parentLayer;
  final ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();
}
