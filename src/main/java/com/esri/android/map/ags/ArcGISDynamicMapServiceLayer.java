/*
 * Connects to a remote map service, builds a tree of its sublayers and fetches map images that are
 * drawn according to each sublayer's visibility, definition expressions, time settings and dynamic
 * drawing options. A constructor schedules initLayer on an executor. initLayer fetches the service
 * description, copies its name, extents, scales and time info into the layer, and builds the
 * sublayer arrays. Only after that do getImage and exportImage run: they read that shared state on
 * each draw and turn it into a request to the service's export operation. Popup and per-layer
 * service info are fetched on a shared pool and kept in a synchronized cache keyed by sublayer id.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.mapservice.legend.LegendTask;
import com.esri.core.internal.tasks.ags.ActionTask;
import com.esri.core.internal.tasks.ags.BinaryActionInput;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A dynamic layer whose image comes from a map service. It is time aware when the service
 * describes time info. Most of its state stays null or empty until initLayer has run.
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements
         TimeAwareLayer{
    /**
     * Becomes true after the first legend query that succeeds. From then on, retrieveLegendInfo
     * does not query again.
     */
    private boolean legendRetrieved;
    /**
     * Taken from the service description in initLayer. When this is null, isTimeAware is false and
     * no time options or time extent are sent with an export.
     */
    private TimeInfo timeInfo;
    /**
     * The time window sent with each export while the layer is time aware. Null means no time
     * extent is set on the request.
     */
    private TimeExtent timeInterval;

    private MapServiceCapabilities capabilities = null;
    /**
     * Only the sublayers that have no parent (parent id below zero). It is an empty array when the
     * service lists no sublayers.
     */
    private ArcGISLayerInfo[] layers = null;
    /**
     * Every sublayer in service order, children included. It stays null if the service lists no
     * sublayers.
     */
    private ArcGISLayerInfo[] allLayers = null;
    /**
     * Definition expressions keyed by sublayer id. The map is sent whole with each export and is
     * also read per layer when dynamic layers are built.
     */
    Map<Integer, String> layerDefinitions = null;

    /**
     * Per-sublayer time options. They are sent with exports only while the layer is time aware.
     */
    private Map<Integer, TimeOptions> timeOptions = new HashMap<Integer, TimeOptions>();
    private boolean dynamicLayersSupported = false;
    /**
     * Dynamic layer descriptions. They are filled once in initLayer if still empty, and sent with
     * exports when the service supports dynamic layers.
     */
    private List<DynamicLayerInfo> dynamicLayerInfos = new ArrayList<DynamicLayerInfo>();

    /**
     * Renderer overrides keyed by sublayer id. The field is final, so setters merge into it or
     * clear it rather than replace it.
     */
    private final Map<Integer, DrawingInfo> drawingOptions = new HashMap<Integer, DrawingInfo>();
    /**
     * Cache of fetched sublayer descriptions keyed by sublayer id. It is synchronized because the
     * pool tasks and the getters may touch it from different threads.
     */
    private Map<Integer, LayerServiceInfo> layerServiceInfoCache = Collections.synchronizedMap(new HashMap<Integer, LayerServiceInfo>()); // cache
                                                                                                             // layer
                                                                                                             // service
                                                                                                             // info
    int[] layerIds;
    /**
     * Sorted ids of sublayers whose legend is hidden; null when none were given. createLayerInfo
     * searches it with binarySearch, so it must stay sorted.
     */
    int[] excludedLayerIds;

    /**
     * Uses the full service with default sublayer visibility and no credentials. Initialization is
     * scheduled on the pool executor.
     */
    public ArcGISDynamicMapServiceLayer(String url) {
        this(url, null, null, true);
    }

    /**
     * Only the given sublayer ids start visible. Initialization is scheduled on the pool executor.
     */
    public ArcGISDynamicMapServiceLayer(String url, int[] layerIds) {
        this(url, layerIds, null, true);
    }

    /**
     * Goes through the drawing-options constructor with no drawing options. That path always
     * schedules initialization on the service executor.
     */
    public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
            UserCredentials credentials) {
        this(url, layerIds, null, credentials);
    }

    /**
     * Goes through the full constructor with no excluded legend layers. delayCreate decides
     * whether initialization is scheduled.
     */
    public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
            UserCredentials credentials, boolean delayCreate) {
        this(url, layerIds, null, credentials, delayCreate);
    }

    /**
     * Sets the initial renderer overrides before initialization is scheduled, so the first export
     * can use them.
     */
    public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
            Map<Integer, DrawingInfo> drawingInfos, UserCredentials credentials) {
        super(url);
        if (layerIds != null) {
            // Sorting is required because createLayerInfo looks ids up with Arrays.binarySearch.
            // The caller's array is sorted in place.
            Arrays.sort(layerIds);
        }
        this.layerIds = layerIds;
        if (drawingInfos != null) {
            this.drawingOptions.putAll(drawingInfos);
        }
        
        // Credentials must be set before the task is submitted, because initLayer reads them when
        // it fetches the service description.
        setCredentials(credentials);

        try {
            this.getServiceExecutor().submit(new Runnable() {

                @Override
                public void run() {
                    initLayer();
                }
            });
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the layer is never initialized and its status is
            // not changed here.
            return;
        }
    }

    /**
     * The most general constructor. delayCreate decides whether initialization starts here at all.
     */
    public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
            int[] excludedLayerIds, UserCredentials credentials,
            boolean delayCreate) {
        super(url);
        if (layerIds != null) {
            Arrays.sort(layerIds);
        }
        this.layerIds = layerIds;
        this.credentials = credentials;
        if (excludedLayerIds != null) {
            // Sorted in place so the legend-exclusion check in createLayerInfo can use
            // binarySearch.
            Arrays.sort(excludedLayerIds);
            this.excludedLayerIds = excludedLayerIds;
        }

        // When delayCreate is false, no initialization is scheduled by this constructor. initLayer
        // has to be started some other way.
        if (delayCreate) {
            try {
                this.getPoolExecutor().submit(new Runnable() {

                    @Override
                    public void run() {
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException e) {
                return;
            }
        }
    }

    @Override
    protected void initLayer() {

        // A native handle of 0 means none exists yet. A second failed create leaves it 0 and
        // reports INIT_FAILED.
        if (this.nativeHandle == 0) {
            this.nativeHandle = create();
        }
        if (this.nativeHandle == 0) {
            this.changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
            Log.e("ArcGIS", "initialize fail : "
                    + OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
            return;
        }
        try {
            MapServiceInfo serviceInfo = null;
            // A service description already held by the layer is reused. Otherwise one is fetched
            // with the layer's URL and credentials, which blocks the executor thread.
            if (this.serviceInfo != null) {
                serviceInfo = (MapServiceInfo) this.serviceInfo;
            } else {
                MapServiceInfoTask task = new MapServiceInfoTask(getUrl(),
                        this.credentials);
                serviceInfo = task.fetchMapServiceInfo();
            }
            // The first description obtained is kept, so later calls of getMapServiceInfo and
            // retrieveLegendInfo can use it without fetching again.
            if (this.serviceInfo == null)
                this.serviceInfo = serviceInfo;

            // A fetch that returns null is reported through the generic catch branch as
            // INIT_FAILED_ARCGIS_DYNAMIC_LAYER.
            if (serviceInfo == null) {
                throw new Exception(
                        "layer initialization failed due to invalid URL or credential");
            }

            // populate name from the service
            if (this.getName() == null || this.getName().length() <= 0) {
                this.setName(serviceInfo.getMapName());
            }
            // Capabilities, extents and spatial reference are set before the sublayers are loaded.
            // The sublayer arrays must exist before createDynamicLayerInfos runs, because it reads
            // allLayers.
            this.capabilities = serviceInfo.getCapabilities();
            this.setFullExtent(serviceInfo.getFullExtent());
            this.setDefaultSpatialReference(serviceInfo.getSpatialReference());

            // get the sub layer information
            loadLayers(serviceInfo.getMapServiceLayerInfos());

            // get dynamic layer related information
            this.dynamicLayersSupported = serviceInfo
                    .isDynamicLayersSupported();
            // Dynamic layer infos already supplied by the caller are kept. Defaults are built only
            // when the list is empty.
            if (this.dynamicLayersSupported && this.dynamicLayerInfos.isEmpty()) {
                this.dynamicLayerInfos.addAll(createDynamicLayerInfos());
            }

            // initialize scale information
            this.initializeMinMaxScale(serviceInfo.getMinScale(),
                    serviceInfo.getMaxScale());

            // if no initial extent was set, use the service's extent
            if (this.getInitialExtent() == null) {
                // The service's initial extent is used only when none was set before
                // initialization. A preset extent is instead treated as WGS84 (WKID 4326) and
                // projected into the service's spatial reference.
                this.setInitialExtent(serviceInfo.getInitialExtent());
            } else {
                // project from WGS84 (WKID 4326)
                Envelope userInitExtent = (Envelope) GeometryEngine.project(
                        this.getInitialExtent(),
                        SpatialReference.create(4326),
                        this.getDefaultSpatialReference());
                this.setInitialExtent(userInitExtent);
            }
            this.timeInfo = serviceInfo.getTimeInfo();
            // The base initialization runs last, after every field it may rely on has been filled.
            super.initLayer();
        } catch (Exception e) {
            Log.e("ArcGIS", "url =" + this.getUrl(), e);
            // A security failure reports its own error code as the status. Any other exception
            // reports the dynamic-layer init failure.
            if (e instanceof EsriSecurityException) {
                int error = ((EsriSecurityException) e).getCode();
                this.changeStatus(OnStatusChangedListener.STATUS.fromInt(error));
            } else {
                this.changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
            }
        }
    }

    /**
     * Returns null until a description has been stored, or if the stored description is not a
     * MapServiceInfo.
     */
    public MapServiceInfo getMapServiceInfo() {
        MapServiceInfo info = this.serviceInfo instanceof MapServiceInfo ? (MapServiceInfo) this.serviceInfo
                : null;

        return info;

    }

    /**
     * Rebuilds both sublayer arrays from the service list, using the constructor's visible ids and
     * excluded legend ids.
     */
    void loadLayers(LayerServiceInfo[] layerInfos) {
        if (layerInfos != null) {
            ArrayList<ArcGISLayerInfo> topLayers = new ArrayList<ArcGISLayerInfo>();
            allLayers = buildLayerInfos(layerInfos, topLayers, layerIds,
                    excludedLayerIds);
            layers = topLayers.toArray(new ArcGISLayerInfo[0]);
        } else {
            // With no sublayer list, the top-level array becomes empty but allLayers is left as it
            // was.
            layers = new ArcGISLayerInfo[0];
        }
    }

    /**
     * Builds the tree in two passes, because a child may appear before its parent in the service
     * list. Example: for the list [1 (parent 0), 0 (parent -1)], the first pass records 1 → 0 and
     * puts 0 in topLayers. The second pass then attaches 1 under 0. The returned array keeps
     * service order.
     */
    static ArcGISLayerInfo[] buildLayerInfos(LayerServiceInfo[] layerInfos,
            ArrayList<ArcGISLayerInfo> topLayers, int[] layerIds,
            int[] excName) {
        ArrayList<ArcGISLayerInfo> allLayers = new ArrayList<ArcGISLayerInfo>();
        Map<Integer, ArcGISLayerInfo> allLayerIds = new LinkedHashMap<Integer, ArcGISLayerInfo>();
        Map<ArcGISLayerInfo, Integer> layerParentIds = new LinkedHashMap<ArcGISLayerInfo, Integer>();
        for (LayerServiceInfo info : layerInfos) {
            ArcGISLayerInfo sublayer = createLayerInfo(info, null, layerIds,
                    excName);

            allLayerIds.put(info.getId(), sublayer);
            allLayers.add(sublayer);
            // A parent id below zero marks a top-level sublayer.
            if (info.getParentLayerId() >= 0) {
                layerParentIds.put(sublayer, info.getParentLayerId());
            } else {
                topLayers.add(sublayer);
            }
        }

        // The LinkedHashMap keeps service order, so children are appended to their parents in the
        // order the service lists them.
        for (Map.Entry<ArcGISLayerInfo, Integer> entry : layerParentIds.entrySet()) {
            if (entry.getKey() != null) {
                ArcGISLayerInfo p = allLayerIds.get(entry.getValue());
                // When the parent id matches no listed layer, the sublayer gets no parent and is
                // reachable only through the returned array.
                if (p != null) {
                    ArcGISLayerInfo sublayer = entry.getKey();
                    p.layers.add(sublayer);
                    sublayer.parentLayer = p;
                }
            }
        }
        return allLayers.toArray(new ArcGISLayerInfo[0]);
    }

    /**
     * Returns false before initialization, even if time info is already known.
     */
    @Override
    public boolean isTimeAware() {
        if (isInitialized()) {
            return this.timeInfo != null;
        }

        return false;
    }

    public Map<Integer, TimeOptions> getTimeOptions() {
        return this.timeOptions;
    }

    /**
     * A non-empty map is merged in, overwriting entries with the same ids. A null or empty map
     * clears all existing options.
     */
    public void setTimeOptions(Map<Integer, TimeOptions> options) {
        if (options != null && !options.isEmpty()) {
            this.timeOptions.putAll(options);
        } else {
            this.timeOptions.clear();
        }
    }

    public TimeExtent getTimeExtent() {
        // Returns the service's whole time extent, not the window set with setTimeInterval.
        return this.isTimeAware() ? this.timeInfo.getTimeExtent() : null;
    }

    public TimeExtent getTimeInterval() {
        return this.timeInterval;
    }

    /**
     * Changing the window triggers a refresh, so the next export carries it.
     */
    public void setTimeInterval(TimeExtent timeInterval) {
        this.timeInterval = timeInterval;
        this.refresh();
    }

    public TimeInfo getTimeInfo() {
        return this.timeInfo;
    }

    public MapServiceCapabilities getCapabilities() {
        return this.capabilities;
    }

    public ArcGISLayerInfo[] getLayers() {
        return this.layers;
    }

    public ArcGISLayerInfo[] getAllLayers() {
        return this.allLayers;
    }

    @Override
    protected byte[] getImage(int widthPx, int heightPx, Envelope envelope) {
        // All sublayers are passed so that exportImage can work out which ones to hide.
        return exportImage(widthPx, heightPx, envelope, getAllLayers());
    }

    /**
     * Builds one export request from the layer's current state and runs it synchronously,
     * returning the image bytes from exportMap.
     */
    byte[] exportImage(int widthPx, int heightPx, Envelope envelope,
            ArcGISLayerInfo[] layers) {
        BinaryActionInput imageInput = new BinaryActionInput(envelope,
                this.getSpatialReference(), widthPx, heightPx);
        imageInput.setLayerDefinitions(this.getLayerDefinitions());
        imageInput.setWrapAroundEnabled(this.isWrapAroundEnabled());
        imageInput.setCenterMeridian(this.getCenterMeridan());
        imageInput.setCrossDateline(this.isCrossDateline());

        // Dynamic layers are sent only when the service supports them. They pass through
        // createMainHandler, which drops invisible layers and attaches per-layer options.
        if (this.isDynamicLayersSupported() && this.dynamicLayerInfos != null) {
            imageInput.setDynamicLayers(createMainHandler());
        }

        ActionTask exportTask = new ActionTask(imageInput, this.getUrl(),
                this.getCredentials());
        // get the layers to be excluded from map image export
        if (layers != null && layers.length > 0) {
            StringBuilder hiddenLayers = new StringBuilder();
            boolean first = true;
            for (ArcGISLayerInfo layer : layers) {
                boolean allInvisible = layer.getLayers() != null
                        && layer.getLayers().length > 0;
                if (allInvisible || this.isHierarchyVisible(layer)) {
                    continue;
                }

                if (!first) {
                    hiddenLayers.append(",");
                } else {
                    first = false;
                }
                hiddenLayers.append(layer.id);
            }

            // When no layers are passed, no hidden list is set on the request at all.
            imageInput.setHiddenLayers(hiddenLayers.toString());
        }

        imageInput.setDpi(this.getDpi());

        imageInput.setImageSpatialReference(this.getSpatialReference());
        // Time options and the time window are sent only while the layer is time aware.
        if (isTimeAware()) {
            imageInput.setLayerTimeOptions(timeOptions);
            if (this.timeInterval != null) {
                imageInput.setTimeExtent(this.timeInterval);
            }
        }

        return exportTask.exportMap();
    }

    /**
     * Recurses up the parent chain, so the recursion depth equals the nesting depth. A layer
     * counts as visible only if it and every ancestor are visible.
     */
    private boolean isHierarchyVisible(ArcGISLayerInfo info) {
        if (info.getParentLayer() != null)
            return info.visible & isHierarchyVisible(info.getParentLayer());
        else
            return info.visible;
    }

    /**
     * Wraps one service layer description. The parent argument is optional; buildLayerInfos passes
     * null and links parents itself.
     */
    static ArcGISLayerInfo createLayerInfo(LayerServiceInfo info,
            ArcGISLayerInfo parent, int[] layerIds, int[] excName) {
        ArcGISLayerInfo layer = new ArcGISLayerInfo(info.getName(), info.getId());
        layer.setMinScale(info.getMinScale());
        layer.setMaxScale(info.getMaxScale());
        // When explicit ids were given, they alone decide visibility and the service default is
        // ignored. Example: with ids {2,5}, layer 5 is visible and layer 3 is hidden even if 3 is
        // visible by default. The binarySearch needs the ids sorted.
        if (layerIds != null && layerIds.length > 0) {
            layer.visible = Arrays.binarySearch(layerIds, layer.id) >= 0;
        } else {
            layer.visible = info.isDefaultVisibility();
        }
        // Layers listed in the exclusion array have their legend hidden. All others show it.
        if (excName != null && excName.length > 0
                && Arrays.binarySearch(excName, layer.id) >= 0) {
            layer.showLegend = false;
        } else {
            layer.showLegend = true;
        }

        if (parent != null) {
            parent.addLayer(layer);
        }

        layer.layerServiceInfo = info;
        return layer;
    }

    /**
     * Returns the same map passed to setLayerDefinitions, or null if none was set.
     */
    public Map<Integer, String> getLayerDefinitions() {
        return this.layerDefinitions;
    }

    @Override
    public final String getQueryUrl(int layerId) {

        // The base class URL wins. The service's layer list is consulted only when that URL is
        // null.
        String url = super.getQueryUrl(layerId);

        if (url == null) {
            // see if we can find the layer
            MapServiceInfo sinfo = this.getMapServiceInfo();
            if (sinfo == null) {
                return null;
            }
            // Example: with base URL .../MapServer and layer 3 that has no sub-layer ids, the
            // result is .../MapServer/3. A layer whose sub-layer id list is not empty leaves the
            // result null.
            LayerServiceInfo[] infos = sinfo.getMapServiceLayerInfos();
            if (infos != null) {
                for (LayerServiceInfo info : infos) {
                    if (info.getId() == layerId) {
                        // if the layer has sub-layers, it is probably a group
                        // layer - can't query that
                        if (info.getSubLayerIds() == null
                                || info.getSubLayerIds() != null
                                && info.getSubLayerIds().size() == 0) {
                            url = this.getUrl() + "/" + layerId;
                            break;
                        }
                    }
                }
            }
        }
        return url;
    }

    public void setLayerDefinitions(Map<Integer, String> layerDefinitionsDictionary) {
        // The map is stored by reference, so later changes to it show up in the next export.
        this.layerDefinitions = layerDefinitionsDictionary;
    }

    /**
     * @param layerId
     *            Sub layer id.
     * @return Gets the PopupInfo object for the given sub layer.
     */
    @Override
    @Deprecated
    public ArcGISPopupInfo getPopupInfo(int layerId) {

        // Only when the popup info exists but has no layer description is that description
        // fetched, on the calling thread. Fetch errors are logged and the popup info is returned
        // without it.
        ArcGISPopupInfo popupInfo = super
                .getPopupInfo(layerId);

        if (popupInfo != null && popupInfo.layerServiceInfo == null) {
            try {
                popupInfo.fetchLayerInfo(popupInfo.layerUrl, credentials);

            } catch (Exception e) {
                Log.e("ArcGIS", "url =" + this.getUrl(), e);
            }
        }
        return popupInfo;
    }

    /**
     * @param layerId
     *            Sub layer id.
     * @return Creates a PopupInfo object for the given sub layer.
     */

    @Deprecated
    public ArcGISPopupInfo createPopupInfo(int layerId) {
        ArcGISPopupInfo popupInfo = this
                .getPopupInfo(layerId);
        // Without existing popup info, a new one is built, and a field entry is made for each
        // field of the fetched layer. Each entry is keyed by field name and labelled with the
        // field alias, kept in field order by the LinkedHashMap.
        if (popupInfo == null) {

            popupInfo = new ArcGISPopupInfo(new PopupInfo());
            try {
                popupInfo.fetchLayerInfo(this.getUrl() + "/" + layerId,
                        this.credentials);
                Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
                Field[] flds = popupInfo.layerServiceInfo.getFields();
                for (Field fld : flds) {
                    PopupFieldInfo fieldInfo = new PopupFieldInfo();
                    fieldInfo.setFieldName(fld.getName());
                    fieldInfo.setLabel(fld.getAlias());
                    fieldInfos.put(fld.getName(), fieldInfo);
                }
                popupInfo.setFieldInfos(fieldInfos);
            } catch (Exception e) {
                Log.e("ArcGIS", "url =" + this.getUrl(), e);
            }

        }
        return popupInfo;
    }

    /**
     * Creates the {@code ArcGISPopupInfo} object for the given sub_layer.
     * 
     * @param layerId
     *            Sub_layer Id
     * @return {@link Future}
     */
    public Future<ArcGISPopupInfo> createPopupInfo(final int layerId,
            final CallbackListener<ArcGISPopupInfo> callback) {
        // Runs on the shared fixed pool. The callback is invoked on the pool thread, not on the
        // caller's thread.
        return SharedExecutors.fixedPool.submit(
                new Callable<ArcGISPopupInfo>() {

                    @Override
                    public ArcGISPopupInfo call() throws IOException,
                            ClassNotFoundException, IllegalAccessException,
                            InstantiationException, InterruptedException,
                            NoSuchMethodException, InvocationTargetException {

                        // Calls the base class directly, so this class's getPopupInfo override and
                        // its synchronous fetch are bypassed.
                        ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super
                                .getPopupInfo(layerId);
                        try {

                            // An interrupt that arrives before work starts ends the task through
                            // the error path.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }

                            // A new popup info is built only when none exists. A cached
                            // description is reused, and the field map is built only when the
                            // description comes from a new fetch that is not null.
                            if (popupInfo == null) {
                                popupInfo = new ArcGISPopupInfo(
                                        new PopupInfo());
                                popupInfo.layerServiceInfo = layerServiceInfoCache
                                        .get(layerId);
                                if (popupInfo.layerServiceInfo == null) {
                                    popupInfo.layerServiceInfo = new LayerServiceInfoTask(
                                            ArcGISDynamicMapServiceLayer.this
                                                    .getUrl() + "/" + layerId,
                                            ArcGISDynamicMapServiceLayer.this.credentials)
                                            .fetchLayerServiceInfo();
                                    if (popupInfo.layerServiceInfo != null) {

                                        Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
                                        Field[] flds = popupInfo.layerServiceInfo
                                                .getFields();
                                        for (Field fld : flds) {
                                            PopupFieldInfo fieldInfo = new PopupFieldInfo();
                                            fieldInfo.setFieldName(fld
                                                    .getName());
                                            fieldInfo.setLabel(fld.getAlias());
                                            fieldInfos.put(fld.getName(),
                                                    fieldInfo);
                                        }
                                        popupInfo.setFieldInfos(fieldInfos);
                                    }
                                    // Whatever the fetch returned, null included, is stored, so a
                                    // later call finds the entry already present.
                                    layerServiceInfoCache.put(layerId,
                                            popupInfo.layerServiceInfo);
                                }
                            } else {
                                // Existing popup info only gets its missing layer description,
                                // from the cache or from one fetch that is then cached.
                                if (popupInfo.layerServiceInfo == null) {
                                    popupInfo.layerServiceInfo = layerServiceInfoCache
                                            .get(layerId);
                                    if (popupInfo.layerServiceInfo == null) {
                                        popupInfo.layerServiceInfo = new LayerServiceInfoTask(
                                                ArcGISDynamicMapServiceLayer.this
                                                        .getUrl()
                                                        + "/"
                                                        + layerId,
                                                ArcGISDynamicMapServiceLayer.this.credentials)
                                                .fetchLayerServiceInfo();
                                        layerServiceInfoCache.put(layerId,
                                                popupInfo.layerServiceInfo);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // On failure, onError runs, then the finally block calls onCallback
                            // with null, and the exception is rethrown so that Future.get reports
                            // it.
                            popupInfo = null;
                            if (callback != null) {
                                callback.onError(e);
                            }
                            throw e;
                        } finally {
                            if (callback != null) {
                                // Runs on success and on failure alike. On success it receives the
                                // popup info that is also returned.
                                callback.onCallback(popupInfo);
                            }

                        }
                        return popupInfo;
                    }
                });
    }

    /**
     * Retrieves the PopupInfo object for the given sub layer.
     * 
     * @param layerId
     *            Sub layer id.
     * @return {@link Future}
     */
    public Future<ArcGISPopupInfo> fetchPopupInfo(final int layerId,
            final CallbackListener<ArcGISPopupInfo> callback) {
        // Unlike createPopupInfo, this never creates popup info. If the base class has none, the
        // callback and the Future both get null.
        return SharedExecutors.fixedPool.submit(
                new Callable<ArcGISPopupInfo>() {

                    @Override
                    public ArcGISPopupInfo call() throws IOException,
                            ClassNotFoundException, IllegalAccessException,
                            InstantiationException, InterruptedException,
                            NoSuchMethodException, InvocationTargetException {
                        ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super
                                .getPopupInfo(layerId);
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }

                            // Only existing popup info that lacks a layer description triggers a
                            // cache lookup and, on a miss, one fetch that is then stored in the
                            // cache.
                            if (popupInfo != null
                                    && popupInfo.layerServiceInfo == null) {

                                popupInfo.layerServiceInfo = layerServiceInfoCache
                                        .get(layerId);
                                if (popupInfo.layerServiceInfo == null) {
                                    popupInfo.layerServiceInfo = new LayerServiceInfoTask(
                                            ArcGISDynamicMapServiceLayer.this.getUrl()
                                                    + "/" + layerId,
                                            ArcGISDynamicMapServiceLayer.this.credentials)
                                            .fetchLayerServiceInfo();
                                    layerServiceInfoCache.put(layerId,
                                            popupInfo.layerServiceInfo);
                                }
                            }
                        } catch (Exception e) {
                            // The callback sees onError followed by onCallback(null), and the
                            // exception still reaches the Future.
                            popupInfo = null;
                            if (callback != null) {
                                callback.onError(e);
                            }

                            throw e;
                        } finally {
                            if (callback != null) {
                                callback.onCallback(popupInfo);
                            }

                        }
                        return popupInfo;
                    }
                });
    }

    /**
     * @param layerID
     *            Sub layer id.
     * 
     *            Gets the {@code LayerServiceInfo} object for the given sub
     *            layer from cache. If {@code LayerServiceInfo} is not in cache,
     *            a NULL value is returned.
     * 
     * @see {@link #fetchLayerServiceInfo(int, CallbackListener)}
     * @return {@link LayerServiceInfo}
     */
    public LayerServiceInfo getLayerServiceInfo(int layerID) {
        // A lookup only, with no network access. It gives null until a fetch has stored the id.
        return layerServiceInfoCache == null ? null : layerServiceInfoCache
                .get(layerID);

    }

    /**
     * @param layerID
     *            Sub layer id
     * 
     *            Retrieves the LayerServiceInfo object for the given sub layer.
     */
    public Future<LayerServiceInfo> fetchLayerServiceInfo(final int layerID,
            final CallbackListener<LayerServiceInfo> callback) {
        // Returns the cached description when present. Otherwise it fetches from the URL plus "/"
        // plus the id and caches the result, on the shared pool.
        return SharedExecutors.fixedPool.submit(
                new Callable<LayerServiceInfo>() {

                    @Override
                    public LayerServiceInfo call() throws IOException,
                            ClassNotFoundException, IllegalAccessException,
                            InstantiationException, InterruptedException,
                            NoSuchMethodException, InvocationTargetException {
                        LayerServiceInfo retVal = layerServiceInfoCache.get(layerID);

                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            // The interrupt check above runs before this fetch, so a task
                            // cancelled early does no network work.
                            if (retVal == null) {
                                retVal = new LayerServiceInfoTask(getUrl()
                                        + "/" + layerID, credentials)
                                        .fetchLayerServiceInfo();
                                layerServiceInfoCache.put(layerID, retVal);
                            }
                        } catch (Exception e) {
                            retVal = null;
                            if (callback != null) {
                                callback.onError(e);
                            }
                            // As in the popup methods, both callback methods run on failure and
                            // the exception also reaches the Future.
                            throw e;
                        } finally {
                            if (callback != null) {
                                callback.onCallback(retVal);
                            }

                        }
                        return retVal;
                    }
                });

    }

    /**
     * Queries at most until the first success, and only when the legend is shown. A failed query
     * returns false and can be retried on the next call.
     */
    public boolean retrieveLegendInfo() {
        if (!this.legendRetrieved && this.isShowLegend()) {
            legendRetrieved = queryLegend((MapServiceInfo) serviceInfo,
                    this.allLayers, this.getCredentials());
        }
        return this.legendRetrieved;
    }

    /**
     * Asks the service for legend data covering all sublayers. Any exception is turned into a
     * false result.
     */
    static boolean queryLegend(MapServiceInfo serviceInfo,
            ArcGISLayerInfo[] allLayers, UserCredentials credentials) {
        boolean legendRetrieved = false;

        try {

            LegendTask task = new LegendTask(
                    allLayers, serviceInfo.getUrl(),credentials);
            legendRetrieved = task.execute();
        } catch (Exception e) {
            // eat this; we could not get legend information
        }

        return legendRetrieved;
    }

    /**
     * Returns false before initialization, whatever the service reports.
     */
    public boolean isDynamicLayersSupported() {
        if (isInitialized()) {
            return dynamicLayersSupported;
        }
        return false;
    }

    /**
     * A non-empty list replaces the current one by reference. A null or empty argument clears the
     * existing list in place. The field becomes null only if it was already null.
     */
    public void setDynamicLayerInfos(List<DynamicLayerInfo> infos) {
        if (infos != null && !infos.isEmpty()) {
            this.dynamicLayerInfos = infos;
        } else if (this.dynamicLayerInfos != null) {
            this.dynamicLayerInfos.clear();
        } else {
            this.dynamicLayerInfos = infos;
        }
    }

    /**
     * Returns an empty list when the service does not support dynamic layers.
     */
    public List<DynamicLayerInfo> createDynamicLayerInfos() {
        List<DynamicLayerInfo> dynamicLayerInfos = new ArrayList<DynamicLayerInfo>();
        if (this.dynamicLayersSupported) {

            // Without explicit ids, one entry is made for each sublayer in allLayers that is
            // visible, in service order. With explicit ids, one entry is made per id in sorted
            // order, whether or not the service lists that id.
            if (this.layerIds == null || this.layerIds.length <= 0) {
                if (this.allLayers != null && this.allLayers.length > 0) {
                    for (ArcGISLayerInfo info : this.allLayers) {
                        if (info.isVisible()) {
                            dynamicLayerInfos
                                    .add(new DynamicLayerInfo(info.getId()));
                        }
                    }
                }
            } else {
                for (int layerId : this.layerIds) {
                    dynamicLayerInfos.add(new DynamicLayerInfo(layerId));
                }
            }
        }

        return dynamicLayerInfos;
    }

    public List<DynamicLayerInfo> getDynamicLayerInfos() {
        return this.dynamicLayerInfos;
    }

    /**
     * Merges into the final map, replacing same-id entries. A null or empty argument removes all
     * overrides.
     */
    public void setDrawingOptions(Map<Integer, DrawingInfo> drawingOptions) {
        if (drawingOptions != null && !drawingOptions.isEmpty()) {
            this.drawingOptions.putAll(drawingOptions);
        } else {
            this.drawingOptions.clear();
        }
    }

    public Map<Integer, DrawingInfo> getDrawingOptions() {
        return this.drawingOptions;
    }

    /**
     * Updates the DynamicLayerInfo objects held in dynamicLayerInfos in place, then returns the
     * visible ones. An option set on an earlier export therefore stays on the object even after
     * its map entry is removed.
     */
    private List<DynamicLayerInfo> createMainHandler() {
        List<DynamicLayerInfo> result = new ArrayList<DynamicLayerInfo>();
        Iterator<DynamicLayerInfo> iter = this.dynamicLayerInfos.iterator();
        while (iter.hasNext()) {
            DynamicLayerInfo info = iter.next();
            int id = info.getId();
            if (!isLayerVisible(id)) {
                continue;
            }

            if (this.drawingOptions != null) {
                DrawingInfo drawingInfo = this.drawingOptions.get(id);
                if (drawingInfo != null) {
                    info.setDrawingInfo(drawingInfo);
                }
            }
            if (this.layerDefinitions != null) {
                String definitionExpresion = this.layerDefinitions.get(id);
                // Null or empty definition expressions are skipped, so they do not overwrite an
                // expression already on the object.
                if (definitionExpresion != null
                        && definitionExpresion.length() > 0) {
                    info.setDefinitionExpression(definitionExpresion);
                }
            }
            if (this.timeOptions != null) {
                TimeOptions timeOption = this.timeOptions.get(id);
                if (timeOption != null) {
                    info.setLayerTimeOptions(timeOption);
                }
            }

            result.add(info);
        }
        return result;
    }

    /**
     * Looks the id up in allLayers. An id that is not found counts as visible. Example: with only
     * layers 0 and 1 present, id 7 gives true.
     */
    private boolean isLayerVisible(int layerId) {
        boolean result = true;
        for (ArcGISLayerInfo info : this.allLayers) {
            if (info.getId() == layerId) {
                result = info.isVisible();
                break;
            }
        }
        return result;
    }
}
