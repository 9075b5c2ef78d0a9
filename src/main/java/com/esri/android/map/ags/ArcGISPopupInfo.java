package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * MapService feature layer information under certain pop-up configuration.
 * The layer information is retrieved from ArcGIS Server.
 */
public class ArcGISPopupInfo extends PopupInfo {
  
  /**
   * @param popupInfo 
   */
  public ArcGISPopupInfo(PopupInfo popupInfo) {
    super(popupInfo);
  }
  
  /**
   * @param webMapPopupInfo 
   */
  public ArcGISPopupInfo(WebMapPopupInfo webMapPopupInfo) {
    // Keeps the web map's layer URL, but getLayerUrl reads only layerServiceInfo, so this field is
    // not what that getter returns.
    super(webMapPopupInfo.getPopupInfo());
    layerUrl = webMapPopupInfo.getLayerUrl();
  }
  
  LayerServiceInfo layerServiceInfo;
  String layerUrl;
   /**
   * Get field objects of the corresponding feature layer.
   * @see com.esri.core.map.Field
   * @return Field objects of the corresponding feature layer.
   */
  public Field[] getFields() {
    // Each getter below returns null, -1 or true when no layer service info has been set through
    // setLayer or fetchLayerInfo.
    return layerServiceInfo == null ? null : layerServiceInfo.getFields();
  }
  
  /**
   * Get the Field object matching the input field name.
   * @param fieldName name of the Field object 
   * @return Field data structure information
   */
  public Field getField(String fieldName) {
    // The field name is lowercased before lookup, and a null name throws even when layer service
    // info is present.
    return layerServiceInfo == null ? null : layerServiceInfo.getField(fieldName.toLowerCase());
  }
  
  /**
   * Get the feature type of the corresponding feature layer matching the type code.
   * @param typeCode code of the feature type
   * @return Feature type
   */
  public FeatureType getType(String typeCode) {
    return layerServiceInfo == null ? null : layerServiceInfo.getSubType(typeCode);
  }
  
  /**
   * Get the type id field implemented by a field with domain values.
   * @return Type id field
   */
  public String getTypeIdField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getTypeIdField();
  }
  
  /**
   * Get the name of the corresponding feature layer.
   * @return Feature layer name
   */
  public String getLayerName() {
    return layerServiceInfo == null ? null : layerServiceInfo.getName();
  }
  
  /**
   * Get the layer id of the corresponding feature layer.
   * @return Feature layer id
   */
  public int getLayerId() {
    return layerServiceInfo == null ? -1 : layerServiceInfo.getId();
  }
  
  /**
   * Get the REST end point url of the corresponding feature layer.
   * If the PopupInfo does not contain layer service information, return null.
   * @return REST end point url of the feature layer
   */
  public String getLayerUrl() {
    return layerServiceInfo == null ? null : layerServiceInfo.getURL();
  }
  
  /**
   * Name of the object ID field in the feature table. 
   * If the PopupInfo does not contain layer service information, return null.
   * @return Object ID field name
   */
  public String getObjectIdField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getObjectIdField();
  }
  
  /**
   * Get edit fields information of the corresponding feature layer.
   * @return Edit fields information of the feature layer
   */
  public EditFieldsInfo getEditFieldsInfo() {
    return layerServiceInfo == null ? null : layerServiceInfo.getEditFieldsInfo();
  }
  
  /**
   * Indicates whether the corresponding feature layer has attachments.
   * If the PopupInfo does not contain layer service information, return true.
   * @return true if the feature layer has attachments.
   */
  public boolean isHasAttachments() {
    // With no layer service info, attachments are assumed to exist and true is returned.
    return layerServiceInfo == null ? true : layerServiceInfo.isHasAttachments();
  }

  
  /**
   * If the popupInfo is an ArcGIS Feature Collection, which is a web map specific 
   * concept and encoded in the layer JSON, return the true. Else, return false. 
   */
  boolean webMapFeatureCollection = false;
  
  /**
   * If the popupInfo is an ArcGIS Feature Collection, which is a web map specific 
   * concept and encoded in the layer JSON, return the true. Else, return false.
   * @return If the popupInfo is an feature collection.
   * 
   */
  public boolean isWebMapFeatureCollection() {
	return webMapFeatureCollection;
  }

  /**
   * Sets whether the popupInfo is an ArcGIS Feature Collection.
   */
  public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
    this.webMapFeatureCollection = webMapFeatureCollection;
  }

  /**
   * Get the type object list of the corresponding feature layer.
   * @return Type object list of the feature layer
   */
  public FeatureType[] getTypes() {
    FeatureType[] tmp = null;
    if (layerServiceInfo != null && layerServiceInfo.getSubTypes() != null){
      // Returns a copy of the subtype array, so callers cannot reorder or replace the entries of
      // the stored array; the FeatureType objects themselves are shared.
      tmp = new FeatureType[layerServiceInfo.getSubTypes().length];
      System.arraycopy(layerServiceInfo.getSubTypes(), 0,tmp, 0, layerServiceInfo.getSubTypes().length);
    }
    return tmp;
  }
  
  /**
   * Get the display field name of the corresponding feature layer.
   * @return Display field name of the feature layer
   */
  public String getDisplayField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getDisplayField();
  }
  
  
  /**
   * Get the geometry type of the corresponding feature layer.
   * If the PopupInfo does not contain layer service information, return null.
   * @return  Geometry type of the feature layer
   */
  public Geometry.Type getGeometryType() {
    return layerServiceInfo == null ? null : layerServiceInfo.getGeometryType();
  }
  
  /**
   * Returns the renderer for this layer, if any. If the returned value is not
   * null, it is the same renderer object as in the drawing info of the {@link LayerServiceInfo}.
   * @return The renderer for this layer, if any
   */
  public Renderer getRenderer(){
    Renderer renderer = null;
    if (layerServiceInfo != null && layerServiceInfo.getDrawingInfo() != null &&
        layerServiceInfo.getDrawingInfo().getRenderer() != null){
      try {
        renderer = layerServiceInfo.getDrawingInfo().getRenderer();
      } catch (ClassCastException e) {
        android.util.Log.e("ArcGIS", "The symbol cannot be created.", e);
      }
    }
    return renderer;
  }
  
  /**
   * Creates a symbol object that is to be used for the corresponding feature.
   * @param template {@link FeatureTemplate} object from the standard template list of the service.
   * @return A symbol object{@link Symbol} for the given FeatureTemplate object.
   */
  public Symbol createSymbolFromTemplate(FeatureTemplate template) {
    // A null template gives a graphic with no attributes, so the renderer picks its symbol without
    // type information.
    Graphic graphic = new Graphic(null,null,template == null ? null : template.getPrototype());
    return createSymbolFromGraphic(graphic);
  }
  
  /**
   * Creates a symbol object that is to be used for the corresponding feature.
   * The graphic is ad-hoc of {@link Graphic}. Note the feature type and type id field
   * is required for type based rendering, or else a default symbol will be returned.
   * You can create a graphic object by set type id field.
   * <pre>
   * {@code Graphic graphic = new Graphic(null,null,null);
   *  String typeIdValue = (String) graphic.getAttributeValue(renderInfo.getTypeIdField());
   *  graphic.setAttributeValue(renderInfo.getTypeIdField(), typeIdValue);}
   * </pre>
   * @param graphic {@link Graphic} object with type id information if have
   * @return A symbol object{@link Symbol} for the given FeatureTemplate
   */
  public Symbol createSymbolFromGraphic(Graphic graphic) {
    Renderer renderer = getRenderer(); 
    // Returns null when no renderer is available or no graphic is given.
    return (renderer == null || graphic == null) ? null : renderer.getSymbol(graphic);
  }
  
  
  
  
  /**
   * This method will fetch the necessary layer information and set it as the layerServiceInfo of the same layer of the current
   * layerInfo. Json Content from the layerUrl will be downloaded and layerServiceInfo will be updated with LayerServiceInfo created 
   * from this Json Content.
   * This method will throw exceptions if there is an error.
   * 
   * @param layerUrl String
   * @param credentials UserCredentials
   * @exception ClassNotFoundException,IllegalAccessException,IOException
   */
  @Deprecated
  public void fetchLayerInfo(String layerUrl, UserCredentials credentials) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // Replaces the layer service info with a blocking network fetch; exceptions propagate and the
    // earlier info is kept.
    layerServiceInfo = new LayerServiceInfoTask(layerUrl, credentials).fetchLayerServiceInfo();
  }
  
  public void setLayer(LayerServiceInfo layerInfo){
    this.layerServiceInfo =layerInfo;   
  }
}
