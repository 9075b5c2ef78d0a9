package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.FeatureTablePopupInfo;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geodatabase.GeopackageFeatureTable;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;

/**
 * Vector layer that draws the features of a {@link FeatureTable} (geodatabase,
 * GeoPackage or shapefile table) and manages their selection.
 */
public class FeatureLayer extends Layer implements PopupLayer {

  /**
   * The mode used to change an existing selection
   */
  public enum SelectionMode {
    /**
     * Add to the current selection
     */
    ADD,
    /**
     * New selection replaces old selection
     */
    NEW,
    /**
     * Remove from the current selection
     */
    SUBTRACT
  }

  private static final String LAYER_NOT_INITIALIZED_MSG = "The layer is not initialized or initialization failed.";
  private static final String ARGUMENT_TABLE_NULL_MSG = "The argument featureTable cannot be null.";
  private static final String GDB_NOT_INITIALIZED_MSG = "The associated geodatabase is not initialized yet.";
  private static final String OID_NEGATIVE_MSG = "The argument oid has to be greater or equal zero.";
  private static final String OIDS_NULL_MSG = "The argument oids cannot be null.";
  private static final String INVALID_TABLE_MSG = "FeatureTable is invalid";

  private static final String TAG = FeatureLayer.class.getSimpleName();

  private final FeatureTable featureTable;
  private final boolean isGeodatabaseTable;
  private boolean labelsEnabled = false;
  private Renderer renderer;

  private String definitionExpression;

  private Future<Void> fetchTask = null;

  /**
   * FeatureLayer constructor, used to draw all available features on a MapView
   * @param featureTable FeatureTable on which to draw the features
   */

  public FeatureLayer(FeatureTable featureTable) {
    super(false);
    if (featureTable == null) {
      throw new IllegalArgumentException(ARGUMENT_TABLE_NULL_MSG);
    }
    this.featureTable = featureTable;
    // The concrete table type decides the init path: geodatabase tables also set the layer URL
    // before initLayer runs, other tables go straight to initLayer.
    if (featureTable instanceof GeodatabaseFeatureTable) {
      isGeodatabaseTable = true;
      initFromGeodatabase((GeodatabaseFeatureTable) featureTable);
    } else {
      isGeodatabaseTable = false;
      initLayer();
    }
    // Popup info is built after initialization so createPopupInfo reads the scale range and fields
    // of the set-up layer; it is stored under sublayer key 0, which the popup checks read back
    // with getPopupInfo(0).
    Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
    popupInfos.put(0, createPopupInfo());
    setPopupInfos(popupInfos);
  }

  public FeatureTablePopupInfo createPopupInfo(){
    PopupInfo popupInfo = new PopupInfo();
    popupInfo.setMaxScale(getMaxScale());
    popupInfo.setMinScale(getMinScale());
    LinkedHashMap<String, PopupFieldInfo> popupfieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
    for(Field field : this.featureTable.getFields()){
      PopupFieldInfo popupFieldInfo = new PopupFieldInfo();
      popupFieldInfo.setFieldName(field.getName());
      popupFieldInfo.setLabel(field.getAlias());
      // Global ID and object ID fields are forced read-only and hidden in the popup; every other
      // field keeps its own editable flag and the default visibility.
      if(field.getFieldType() == Field.esriFieldTypeGlobalID
          || field.getFieldType() == Field.esriFieldTypeOID){
        popupFieldInfo.setEditable(false);
        popupFieldInfo.setVisible(false);
      }else{
        popupFieldInfo.setEditable(field.isEditable());
      }
      // LinkedHashMap keeps the popup fields in the table's field order; a repeated field name
      // replaces the earlier entry but keeps its original position.
      popupfieldInfos.put(field.getName(), popupFieldInfo);
    }
    popupInfo.setFieldInfos(popupfieldInfos);
    popupInfo.setTitle(featureTable.getTableName());
    if(featureTable instanceof GeodatabaseFeatureTable){
      popupInfo.setShowAttachments(((GeodatabaseFeatureTable)featureTable).hasAttachments());
    }
    FeatureTablePopupInfo featureTablePopupInfo = new FeatureTablePopupInfo(popupInfo, getFeatureTable());
    if(featureTable instanceof GeodatabaseFeatureTable){
      featureTablePopupInfo.setLayer(((GeodatabaseFeatureTable)featureTable).getLayerServiceInfo());
    }
    return featureTablePopupInfo;
  }

  private void initFromGeodatabase(GeodatabaseFeatureTable geodatabaseTable) {
    // A missing geodatabase or a zero handle means it has not been opened, so construction fails
    // here instead of passing a zero link to native code.
    if (geodatabaseTable.getGeodatabase() == null || geodatabaseTable.getGeodatabase().getHandle() == 0) {
      throw new IllegalStateException(GDB_NOT_INITIALIZED_MSG);
    }
    // Service-backed tables use the service URL as the layer URL; local geodatabases use the file
    // path. The URL is only used in the log messages of initLayer.
    if (geodatabaseTable instanceof GeodatabaseFeatureServiceTable) {
      String serviceUrl = ((GeodatabaseFeatureServiceTable) geodatabaseTable).getServiceUrl();
      setUrl(serviceUrl);
    }else{
      String gdbPath = geodatabaseTable.getGeodatabase().getPath();
      setUrl(gdbPath);
    }
    initLayer();
  }

  @Override
  protected void initLayer() {
    // Reuses an existing native layer if there is one, so calling initLayer again does not create
    // a second one.
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    // Creation failure is reported as status -1000, but the method goes on; the native init call
    // then receives a zero handle and its result decides the final status.
    if (nativeHandle == 0) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
    }

    try {
      boolean initSuccess = false;
      if(isGeodatabaseTable) {
        GeodatabaseFeatureTable geodatabaseTable = (GeodatabaseFeatureTable) featureTable;
        initSuccess = initFromGdbTable(geodatabaseTable);
      } else if(featureTable instanceof GeopackageFeatureTable) {
        GeopackageFeatureTable geopackageTable = (GeopackageFeatureTable) featureTable;
        initSuccess = initFromGeopackage(geopackageTable);
      } else if (featureTable instanceof ShapefileFeatureTable) {
        ShapefileFeatureTable shapefileTable = (ShapefileFeatureTable) featureTable;
        initSuccess = initFromShapefile(shapefileTable);
      }
      // A table that is none of the three known kinds leaves initSuccess false and ends in the
      // -1004 status like a failed init.
      if (initSuccess) {
        Envelope extent = new Envelope();
        Geometry layersFExtent = featureTable.getExtent();
        // Tables without an extent keep the layer's previous full extent; the spatial reference,
        // name and callback are still set.
        if (layersFExtent != null) {
          layersFExtent.queryEnvelope(extent);
          setFullExtent(extent);
        }
        setDefaultSpatialReference(featureTable.getSpatialReference());
        setName(featureTable.getTableName());
        createMainHandler();
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
      } else {
        Log.e("ArcGIS", "url =" + getUrl()+ " is invalid path.");
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
      }
    } catch (Exception ex) {
      Log.e("ArcGIS", "url =" + getUrl(), ex);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
    }
  }

  private boolean initFromGdbTable(GeodatabaseFeatureTable geodatabaseTable) {
    long nativeLink = geodatabaseTable.getGeodatabase().getHandle();
    // The feature service layer id tells the native side which layer in the geodatabase to draw.
    int featureServiceLayerId = geodatabaseTable.getFeatureServiceLayerId();

    return nativeInitializeFromGDB(nativeHandle, nativeLink, featureServiceLayerId);
  }

  private boolean initFromGeopackage(GeopackageFeatureTable geopackageTable) {
    boolean initSuccess;
    if(geopackageTable.getGeopackage()== null || geopackageTable.getGeopackage().getHandle() == 0){
      throw new IllegalStateException(INVALID_TABLE_MSG);
    }
    long nativeLink = geopackageTable.getGeopackage().getHandle();
    String tableName = geopackageTable.getTableName();
    initSuccess = nativeInitializeFromGpkg(nativeHandle, nativeLink, tableName);
    return initSuccess;
  }

  private boolean initFromShapefile(ShapefileFeatureTable shapefileTable) {
    if (shapefileTable.getHandle() == 0) {
      throw new IllegalStateException(INVALID_TABLE_MSG);
    }
    long nativeLink = shapefileTable.getHandle();
    // Shapefiles use the geodatabase init entry point with -1 as the data type, since they have no
    // feature service layer id.
    return nativeInitializeFromGDB(nativeHandle, nativeLink, -1);
  }

  private void createMainHandler() {
    // Only service tables whose request mode is not MANUAL_CACHE turn on native callbacks;
    // fetchFeatures below is the hook that then loads features from the service.
    if (featureTable instanceof GeodatabaseFeatureServiceTable) {
      if (((GeodatabaseFeatureServiceTable) featureTable)
          .getFeatureRequestMode() != GeodatabaseFeatureServiceTable.FeatureRequestMode.MANUAL_CACHE) {
        nativeEnableCallback(nativeHandle, true);
      }
    }
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  public Feature getFeature(long oid) {
    return featureTable.getFeature(oid);
  }

  /**
   * Gets all features from the layer within the given radius from the point
   *
   * @param x
   *          - x location of screen point
   * @param y
   *          - y location of screen point
   * @param toleranceInScreen
   *          - number of pixels within which we include polygons and polylines
   *          and consider click on.
   * @return array of IDs
   */
  public long[] getFeatureIDs(float x, float y, int toleranceInScreen) {
    // -1 is passed as the maximum feature count, the value used here for no limit.
    return getFeatureIDs(x, y, toleranceInScreen, -1);
  }

  /**
   * Gets all features from the layer within the given radius from the point
   *
   * @param x
   *          - x location of screen point
   * @param y
   *          - y location of screen point
   * @param toleranceInScreen
   *          - number of pixels within which we include polygons and polylines
   *          and consider click on.
   * @param maxFeatures
   *          - maximum number of features returned.
   * @return array of IDs
   */
  public long[] getFeatureIDs(float x, float y, int toleranceInScreen, int maxFeatures) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }

    // The tolerance is increased by one pixel before it is passed on, so a tolerance of 0 still
    // searches a 1 pixel radius; table argument 0 selects the layer's own table.
    return nativeGetFeaturesAt(nativeHandle, 0, x, y, toleranceInScreen + 1, maxFeatures);
  }

  /**
   * Switch on/off label layer
   *
   * @param enable
   *          pass true to enable, false to disable
   */
  public void setEnableLabels(boolean enable) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    // The flag is stored before the native call so isEnabledLabels reflects the last request.
    labelsEnabled = enable;
    nativeEnableLabels(nativeHandle, labelsEnabled);
  }

  /**
   * Inform if labels are on or off.
   *
   * @return boolean
   */
  public boolean isEnabledLabels() {
    return labelsEnabled;
  }

  /**
   * Gets the geometry type of the features in the layer.
   *
   * @return geometry type
   */
  public Geometry.Type getGeometryType() {
    if (nativeHandle == 0 || !isInitialized()) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }

    int natType = nativeGetGeometryType(nativeHandle);

    // Native codes not matched below map to UNKNOWN instead of throwing.
    Geometry.Type type = Geometry.Type.UNKNOWN;
    switch (natType) {
    case 513:
      type = Geometry.Type.POINT;
      break;
    case 3077:
      type = Geometry.Type.ENVELOPE;
      break;
    case 8710:
      type = Geometry.Type.MULTIPOINT;
      break;
    case 25607:
      type = Geometry.Type.POLYLINE;
      break;
    case 27656:
      type = Geometry.Type.POLYGON;
      break;
    }

    return type;
  }

  /**
   * Used to set a single feature visible or invisible.
   *
   * @param id
   *          - the id of the feature to set the visible state
   * @param visible
   *          - if true feature with specified ID will be visible otherwise not
   */
  public void setFeatureVisible(long id, boolean visible) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }

    if (id < 0) {
      throw new IllegalArgumentException(OID_NEGATIVE_MSG);
    }
    // A single id is wrapped in an array to reuse the batch native call.
    long[] oid = { id };
    nativeSetFeaturesVisible(nativeHandle, oid, visible);
  }

  /**
   * Selects or unselects the features with the given object ids.
   *
   * @param oids
   *          - The object ids of the features to be added/removed from the
   *          selection
   * @param isSelect
   *          - if true the features are selected, otherwise unselected
   */
  public void selectFeatures(long[] oids, boolean isSelect) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    if (oids == null) {
      throw new IllegalArgumentException(OIDS_NULL_MSG);
    }

    // An empty array is passed through as is; isSelect false removes the ids from the selection.
    nativeSetSelectionIDs(nativeHandle, oids, isSelect);
  }

  /**
   * Adds the feature with the given object id to the selection.
   *
   * @param oid
   *          - The object id of the feature to be added to the selection
   */
  public void selectFeature(long oid) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    long[] lOids = { oid };
    selectFeatures(lOids, true);
  }

  /**
   * Remove features from selection.
   *
   * @param features
   *          - the features to unselect
   */
  public void unselectFeatures(FeatureResult features) {
    long[] oids = toSelectionIds(features);
    // Shares the uninitialized check of the array overload.
    unselectFeatures(oids);
  }

  /**
   * Unselected the features with the specified ids.
   *
   * @param oids
   *          - The ids of the features
   */
  public void unselectFeatures(long[] oids) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    // Unlike selectFeatures, a null array is not checked here and goes straight to native code.
    nativeUnselectFeatures(nativeHandle, oids);
  }

  /**
   * Unboxes the feature ids in result order; an empty result gives an empty array. Every element
   * must be a Feature or the cast fails.
   */
  private static long[] toSelectionIds(FeatureResult features) {
    ArrayList<Long> idsList = new ArrayList<Long>();

    for (Object feature : features) {
      idsList.add(((Feature) feature).getId());
    }
    long[] oids = new long[idsList.size()];
    int i = 0;
    for (Long oid : idsList) {
      oids[i++] = oid;
    }

    return oids;
  }

  /**
   * Unselected the feature with the specified id.
   *
   * @param oid
   *          - The id of the feature.
   */
  public void unselectFeature(long oid) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    nativeUnselectFeature(nativeHandle, oid);
  }

  /**
   * Removes all the selected features
   */
  public void clearSelection() {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    nativeRemoveAllSelection(nativeHandle);
  }

  /**
   * Get Renderer used to draw the features.
   *
   * @return the {@link Renderer Renderer}
   */
  public Renderer getRenderer() {
    try {
      // Before initialization the last renderer passed to setRenderer is returned, possibly null.
      if (nativeHandle == 0) {
        return renderer;
      }
      // A renderer set through setRenderer wins over the native one; only when none was set is the
      // native renderer JSON parsed, and a new object is returned on each call.
      if (renderer != null) {
        return renderer;
      }
      JsonParser parser = null;
      try {
        parser = JsonGeneratorUtil.createParser(nativeGetRenderer(nativeHandle));
        Renderer renderer = null;
        if (parser != null) {
          renderer = JsonGeneratorUtil.readFeatureRenderer(parser);
          return renderer;
        }
        return null;
      } catch (Exception cause) {
        RuntimeException wrapped = new RuntimeException(cause);
        throw wrapped;
      } finally {
        // The parser is closed on every path; an IOException from close is caught by the outer
        // handler and wrapped.
        if (parser != null) {
          parser.close();
        }
      }
    } catch (IOException closeError) {
      RuntimeException wrapped = new RuntimeException(closeError);
      throw wrapped;
    }
  }

  /**
   * Set Renderer used to draw the features.
   *
   * @param renderer
   *          - the {@link Renderer Renderer}
   */
  public void setRenderer(Renderer renderer) {
    try {
      // The renderer is kept even when the layer is not yet initialized, but it is only sent to
      // native code if a handle exists; a null renderer is sent as null JSON.
      this.renderer = renderer;

      if (nativeHandle != 0) {
        String rendererJson = renderer == null ? null : renderer.toJson();
        nativeSetRenderer(nativeHandle, rendererJson);
      }
    } catch (Exception cause) {
      RuntimeException wrapped = new RuntimeException(cause);
      throw wrapped;
    }
  }

  /**
   * Returns the selected feature objects.
   *
   * @return list, never null.
   */
  public List<Feature> getSelectedFeatures() {
    List<Feature> features = new ArrayList<Feature>();
    // A null selection (uninitialized layer) gives an empty list, matching the never-null
    // contract.
    long[] selections = getSelectionIDs();
    if (selections != null) {
      for (long oid : selections) {
        Feature ft = getFeature(oid);
        features.add(ft);
      }
    }
    return features;
  }

  /**
   * Returns the selected ids, sorted.
   *
   * @return array of ids, or null if the layer is not initialized or there is no selection.
   */
  public long[] getSelectionIDs() {
    long[] result = null;
    if (nativeHandle != 0) {
      result = nativeGetSelectionIDs(nativeHandle);
      if (result != null) {
        // Sorting in place relies on the native call returning a fresh array each time.
        Arrays.sort(result);
      }
    }
    return result;
  }

  public FeatureTable getFeatureTable() {
    return featureTable;
  }

  /**
   * Check if a feature id is in the selection set.
   *
   * @param oid
   *          The object id.
   * @return boolean
   */
  public boolean isFeatureSelected(long oid) {
    if (nativeHandle == 0) {
      return false;
    }
    return nativeIsFeatureSelected(nativeHandle, oid);
  }

  /**
   * Selects features that are returned from the query.
   *
   * @param query
   *          - the query
   * @param mode
   *          -
   *          {@link com.esri.android.map.FeatureLayer.SelectionMode}
   * @param callback
   *          - callback after the selection operation is complete
   * @return future of feature result
   */
  public Future<FeatureResult> selectFeatures(QueryParameters query,
      final SelectionMode mode, final CallbackListener<FeatureResult> callback) {
    return featureTable.queryFeatures(query, new CallbackListener<FeatureResult>() {

      public void handleQueryResult(FeatureResult features) {
        if (features != null) {
          // NEW clears the old selection before adding, so the result replaces it; SUBTRACT
          // removes only the returned ids. A null result changes nothing but is still passed to
          // the callback.
          switch (mode) {
          case NEW:
            clearSelection();
            addResultToSelection(features);
            break;
          case ADD:
            addResultToSelection(features);
            break;
          case SUBTRACT:
            unselectFeatures(features);
            break;
          }
        }
        // The caller's callback runs after the selection has been updated, so it already sees the
        // new selection.
        callback.onCallback(features);
      }

      @Override
      public void onCallback(FeatureResult objects) {
        handleQueryResult(objects);
      }

      @Override
      public void onError(Throwable e) {
        callback.onError(e);
      }
    });
  }

  private void addResultToSelection(FeatureResult features) {
    long[] oids = toSelectionIds(features);
    selectFeatures(oids, true);
  }

  /**
   * Get the selection color.
   *
   * @return int color
   */
  public int getSelectionColor() {
    if (nativeHandle != 0) {
      int color = nativeGetSelectionColor(nativeHandle);
      // Native code holds the color in ABGR order; it is converted back to the Android color int
      // here and in the setter.
      return GraphicsUtil.abgrToColor(color);
    }

    // An uninitialized layer reports 0 as its selection color.
    return 0;
  }

  /**
   * Sets the selection color width.
   * @param alpha - the value passed on to the layer
   */
  public void setSelectionColorWidth(int alpha) {
    super.setSpatialReferenceStatus(alpha);
  }

  /**
   * Sets the selection color.
   *
   * @param color
   *          - the selection color
   */
  public void setSelectionColor(int color) {
    if (nativeHandle == 0) {
      throw new IllegalStateException(LAYER_NOT_INITIALIZED_MSG);
    }
    nativeSetSelectionColor(nativeHandle, GraphicsUtil.colorToAbgr(color));
  }

  @Override
  public void recycle() {
    // Cancels a pending feature fetch with interrupt before the native layer is released.
    if (fetchTask != null) {
      fetchTask.cancel(true);
    }
    super.recycle();
  }

  @Override
  public boolean isPopupEditable(Feature feature) {
    boolean result = false;
    if (featureTable instanceof GeodatabaseFeatureTable) {
      GeodatabaseFeatureTable gdbTable = (GeodatabaseFeatureTable) featureTable;
      String access = gdbTable.getCapabilities();
      // Editing is allowed only when capabilities contain "Editing"; if "Update" is missing but
      // "Create" or "Delete" is present, updates are denied. With no feature given, the answer is
      // true once the capability checks pass.
      if (getPopupInfo(0) != null && access != null) {
        if (!access.contains("Editing")) {
          result = false;
        } else if (!access.contains("Update")
            && (access.contains("Create") || access.contains("Delete"))) {
          result = false;
        } else if (feature != null) {
          // For a given feature the table decides per id.
          result = gdbTable.canUpdate(feature.getId());
        } else {
          result = true;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isPopupDeletable(Feature feature) {
    boolean result = false;
    if (featureTable instanceof GeodatabaseFeatureTable) {
      GeodatabaseFeatureTable gdbTable = (GeodatabaseFeatureTable) featureTable;
      String access = gdbTable.getCapabilities();
      if (getPopupInfo(0) != null && access != null) {
        if (!access.contains("Editing")) {
          result = false;
        } else if (!access.contains("Delete")
            && (access.contains("Create") || access.contains("Update"))) {
          result = false;
        } else if (feature != null && gdbTable.getOwnershipBasedAccessControlForFeatures() != null) {
          result = gdbTable.canDelete(feature.getId());
        } else {
          result = true;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    if (featureTable instanceof GeodatabaseFeatureTable){
      return ((GeodatabaseFeatureTable) featureTable).canUpdateGeometry();
    }
    return false;
  }

  /**
   * Sets a where clause to apply to the layer.
   * @param expression the where clause
   */
  public final void setDefinitionExpression(String expression){
    definitionExpression = expression;
    // The expression is stored before initialization and only sent to native code when a handle
    // exists.
    if (nativeHandle != 0) {
        nativeSetDefinitionExpression(nativeHandle, expression);
      }
  }

  /**
   * Gets the where clause applied to the layer.
   * @return where clause
   */
  public String getDefinitionExpression() {
    return definitionExpression;
  }

  protected void fetchFeatures(long[] oids, double[] field, double total) {
    if (featureTable instanceof GeodatabaseFeatureServiceTable) {
      GeodatabaseFeatureServiceTable gdbServiceTable = (GeodatabaseFeatureServiceTable) featureTable;
      // Only one fetch runs at a time: a new request cancels the previous one before starting.
      if (fetchTask != null) {
        fetchTask.cancel(true);
      }
      fetchTask = gdbServiceTable.fetchFeatures(oids, field, total);
    }
  }

  native long nativeCreateLayer();

  native void nativeEnableCallback(long handle, boolean enable);

  native void nativeEnableLabels(long handle, boolean enable);

  native long[] nativeGetFeaturesAt(long handle, long natTable, double x, double y, int toleranceInScreen, int maxFeaturesReturned);

  native byte[] nativeGetRenderer(long handle);

  native boolean nativeUnselectFeature(long handle, long oId);

  native boolean nativeUnselectFeatures(long handle, long[] oIds);

  native int nativeGetGeometryType(long handle);

  native void nativeSetFeaturesVisible(long handle, long[] lOids, boolean visible);

  native long[] nativeGetSelectionIDs(long handle);

  native boolean nativeSetRenderer(long handle, String ret);

  native void nativeSetDefinitionExpression(long handle, String expression);

  native void nativeSetSelectionColor(long handle, int color);

  native int nativeGetSelectionColor(long handle);

  native boolean nativeSetSelectionIDs(long handle, long[] lOids,  boolean select);

  native boolean nativeRemoveAllSelection(long handle);

  native boolean nativeIsFeatureSelected(long handle, long lOid);

  native boolean nativeInitializeFromGpkg(long handle, long geoPackNativeLink, String tableName);

  native boolean nativeInitializeFromGDB(long handle, long dataLink, int dataType);
}
