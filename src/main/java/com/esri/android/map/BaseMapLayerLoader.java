/*
 * Builds map Layer objects for a MapView from a web map's layer descriptions. loadLayers first
 * prefetches credentials through the portal. createLayerMap then picks a builder for each layer
 * from its URL pattern or declared type. Map services and unrecognized URLs become service-info
 * tasks on the view's secondary executor, so their downloads overlap; other layers are built at
 * once. loadLayers then waits on each future in web-map order, building tiled, dynamic or feature
 * layers and tracking the first base map's spatial reference. Most builders end in finishLayer,
 * and credential errors during loading go through LayerLoadListener, which consults a shared
 * per-URL credential map before asking the caller's listener.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.WebMapLoadCallable.LoadResult;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.ogc.WMSLayer;
import com.esri.android.map.ogc.WMTSLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialsManager;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.map.LayerDefinition;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.wms.LayerExtent;
import com.esri.core.internal.tasks.wms.WmsCapabilities;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.LayerMapSource;
import com.esri.core.map.LayerSource;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Layers built here are bound back to this loader through bindWebMapLayer, so they can later call
 * loadServiceInfo and invokeOnWebMapLoadListener on it.
 */
class BaseMapLayerLoader implements WebMapLayerLoader {
	/**
	 * Filled by prefetchCredentials in prepareLayers and read through getCredentials(url) whenever
	 * a task or service layer is created, so prepareLayers must run before createLayerMap.
	 */
	final private CredentialsManager layerHandler = new CredentialsManager();
	/**
	 * Created lazily; holds layers whose credential prefetch threw InterruptedIOException.
	 * createLayerMap skips these, so they yield no layer. Null means no layer was interrupted.
	 */
	private Set<WebMapLayer> interruptedLayers;
	
	// Set at construction.
	private final WebMap webMap; 
	private final MapView mapView; 
	private final Portal portal; 
	/**
	 * Only createBingLayer reads this: when true a missing key is posted as a view status,
	 * otherwise it goes to loadListener.onWebMapLoadError.
	 */
	private final boolean useStatusCallback; 
	/**
	 * May be null; each use in this class checks for null first.
	 */
	private final OnWebMapLoadListener loadListener; 
	
	// Layer definitions parsed from the web map sub layers, keyed by layer ID.
	private Map<Integer, LayerDefinition> layerDefinitions;
	
	// Spatial reference of the first base map, used to decide whether a layer can be tiled.
	private SpatialReference spatialReference = null;
	
	
	/**
	 * Only stores references; nothing is fetched or built until loadLayers is called.
	 */
	public BaseMapLayerLoader(WebMap webMap, MapView mapView, Portal portal, boolean useStatusCallback, OnWebMapLoadListener loadListener) {
		this.webMap = webMap; 
		this.mapView = mapView; 
		this.portal = portal; 
		this.useStatusCallback = useStatusCallback; 
		this.loadListener = loadListener; 
	}
	
	/**
	 * Blocks the calling thread until every submitted service-info task finishes. The result keeps
	 * the input order, minus null entries, skipped layers and layers whose builders returned null.
	 * An ExecutionException from any task propagates and ends the whole call.
	 */
	public List<Layer> loadLayers(List<WebMapLayer> webmapLayers) throws InterruptedException,
			ExecutionException {

		List<Layer> layers = new ArrayList<Layer>();

		// If there is no layers, return the empty set of layers
		if (webmapLayers == null || webmapLayers.isEmpty()) {
			// Null or empty input yields an empty list, never null.
			return layers;
		}

		// Must come before createLayerMap, because tasks are created with layerHandler's
		// credentials and interrupted layers must already be recorded so they can be skipped.
		prepareLayers(webmapLayers, portal);
		// Create a ordered LinkedHashMap for the parallel access for the web map layer.
		Map<WebMapLayer, Object> layerMap = createLayerMap(webmapLayers);

		// All futures were submitted while the map was built, so downloads overlap; this loop then
		// waits on them one at a time in insertion order, which is the web map order.
		for (Map.Entry<WebMapLayer, Object> entry : layerMap.entrySet()) {
			Object o = entry.getValue();
			// Null values come from builders that produced nothing, for example a feature
			// collection without sublayers or a Bing layer without a key.
			if (o == null)
				continue;
			WebMapLayer webMapLayer = entry.getKey();

			// Wrap the layer into the result async object
			Layer resultLayer = null;
			if (o instanceof Future) {
				Future<?> future = (Future<?>) o;
				// Waits for this task; an exception thrown inside the task surfaces here as
				// ExecutionException.
				Object result = future.get();
				if (result == null) {
					continue;
				}
				LoadResult<?> futureResult = (LoadResult<?>) result;
				if (futureResult != null
						&& futureResult.value instanceof MapServiceInfo) {
					final LoadResult<MapServiceInfo> msResult = (LoadResult<MapServiceInfo>) result;
					
					// track spatial reference to setup all layer's spatial reference based on 
					// first base map's spatial reference.
					spatialReference = (spatialReference == null && ((LoadResult<?>) result).value != null && webMapLayer!=null
							&& webMapLayer.mIsBaseLayer) ? msResult.value
							.getSpatialReference() : spatialReference;
					MapServiceInfo info = msResult.value;
					if (info != null) {
						// Create the map service and the sub layers
						resultLayer = createMapServiceLayer(webMapLayer,
								msResult, spatialReference);
					}
				} else if (futureResult != null
						&& futureResult.value != null
						&& futureResult.value instanceof LayerServiceInfo) {
					final LoadResult<LayerServiceInfo> layerResult = (LoadResult<LayerServiceInfo>) futureResult;
					LayerServiceInfo info = layerResult.value;
					// Only service infos of type "Feature Layer" produce a layer; any other type
					// leaves resultLayer null and the entry is dropped.
					String type = info.getType();
					if ("Feature Layer".equals(type)) {
						resultLayer = createFeatureLayer(webMapLayer, info);
					}
				}
			} else if (o instanceof KMLLayer) {
				KMLLayer kmlLayer = (KMLLayer) o;
				// createKmlLayer gives KML layers a WGS84 default; when an earlier base map uses
				// another WKID, the layer is switched to that WKID. Only base maps already
				// processed in this loop count, so layer order matters.
				if (spatialReference != null
						&& spatialReference.getID() != SpatialReference.WKID_WGS84) {
					kmlLayer.setDefaultSpatialReference(SpatialReference
							.create(spatialReference.getID()));
				}
				resultLayer = kmlLayer;
				// Init is submitted here rather than in createKmlLayer, so it runs after the
				// spatial reference has been decided.
				resultLayer.submitInitLayer();
			} else {
				// Any other value is a layer already passed through its builder.
				resultLayer = (Layer) o;
			}
			// Stays null when the map service info was null or the layer service was not a feature
			// layer.
			if (resultLayer != null) {
				layers.add(resultLayer);
			}
		}
		return layers;
	}

	/**
	 * Does nothing without portal credentials. Otherwise it makes sure a token exists, then
	 * prefetches credentials for each layer into layerHandler.
	 */
	private void prepareLayers(List<WebMapLayer> webMapLayers, final Portal portal) {
		// If not use any credentials, no need to prepare layers.
		if (portal == null || portal.getCredentials()==null) {
			return;
		}
		// If token is not ready, wait for it.
		if (portal.getCredentials().getToken() == null) {
			// With no token yet, fetching the portal info is tried first; any failure abandons
			// prefetching for every layer, and loading then continues without prefetched
			// credentials.
			try {
				portal.fetchPortalInfo();
			} catch(Exception e) {
				return;
			}
		}
		
		for (WebMapLayer layer : webMapLayers) {
			try {
				this.layerHandler.prefetchCredentials(portal, layer);
			} catch (Exception e) {
				// Only interruptions are recorded; other prefetch errors are swallowed and the
				// layer still goes through createLayerMap.
				if (e instanceof InterruptedIOException) {
					if (interruptedLayers == null) {
						interruptedLayers = new HashSet<WebMapLayer>();
					}
					interruptedLayers.add(layer);
				}
			}
		}
	}
	
	/**
	 * Runs the task synchronously on the caller's thread. A new LayerLoadListener is used, so its
	 * federated flag and lastCredentials start empty for every call.
	 */
	@Override
	public <T> LoadResult<T> loadServiceInfo(ServiceTask<T> task,
			Layer parentLayer, WebMapLayer l) {
		WebMapLoadCallable<T> callable = new WebMapLoadCallable<T>(task, webMap, mapView, l, new LayerLoadListener());
		return callable.load();
	}
	
	@Override
	public void invokeOnWebMapLoadListener(WebMapLayer layer, Layer mapLayer, UserCredentials creds) {
		// A KML layer that is not the view's first layer takes the view's current spatial
		// reference and submits init again before the listener is told.
		if (mapLayer instanceof KMLLayer && mapLayer != mapView.getLayer(0)) {
			mapLayer.setDefaultSpatialReference(mapView.getSpatialReference()); 
			mapLayer.submitInitLayer();
		}
		if (loadListener != null) {
			loadListener.onWebMapLayerAdd(mapView, webMap, layer, mapLayer, creds);
		}
	}

	/**
	 * Adapter handed to each WebMapLoadCallable; every call site creates its own instance. Its
	 * fields last across repeated error callbacks of one load, which lets it notice that
	 * credentials it already returned have failed again.
	 */
	private class LayerLoadListener implements OnWebMapLoadListener {

		/**
		 * Once set by an error callback, it stays true for later callbacks on this instance.
		 */
		boolean federated = false;
		/**
		 * The credentials this listener last returned; finding the same object again means they
		 * were tried and failed, so a different source is needed.
		 */
		UserCredentials lastCredentials = null;

		/**
		 * Returns either credentials from the shared map with CONTINUE_OPEN_WITH_THE_PARAMETER, or
		 * the caller's listener's action, or null when no listener is set or the service is
		 * federated.
		 */
		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView,
				WebMap webMap, WebMapLayer webMapLayer, Layer mapLayer,
				Throwable error, UserCredentials creds) {
			UserCredentials credentials = null;

			// Check whether this layer is a federated service
			try {
				// Any exception here is only logged and leaves federated unchanged.
				if (webMapLayer.isFederated(webMap.getInfo()
						.getPortal().getUrl())) {
					federated = true;
				}
			} catch (Exception e) {
				Log.e("ArcGIS",
						"Failed to check the service owning system URL", e);
			}

			if (loadListener != null) {
				// Federated services are handed to the listener directly.
				if (federated) {
					// For federated services the caller's listener is told about the error, but
					// its returned action is not used; null is returned.
					loadListener.onWebMapLoadError(mapView, webMap, webMapLayer, mapLayer, error,
							creds);
					return null;
				}

				MapLoadAction<UserCredentials> action = null;

				// Now check the credentials more thoroughly using the
				// service URL.
				String layerURL = webMapLayer.getUrl();
				StringBuilder targetURL = new StringBuilder();

				int index = layerURL.indexOf("MapServer");
				if (index > 0) {
					targetURL.append(layerURL.substring(0, index));
					targetURL.append("MapServer");
					layerURL = targetURL.toString();
				} else {
					index = layerURL.indexOf("FeatureServer");
					if (index > 0) {
						targetURL.append(layerURL.substring(0, index));
						targetURL.append("FeatureServer");
						layerURL = targetURL.toString();
					} else {
						index = layerURL.indexOf("ImageServer");
						if (index > 0) {
							targetURL.append(layerURL.substring(0, index));
							targetURL.append("ImageServer");
							layerURL = targetURL.toString();
						}
					}
				}

				if (layerURL != null) {
					// Check whether the credentialsByUrl map is already
					// updated.
					synchronized (ServiceCredentials.credentialsByUrl) {
						credentials = ServiceCredentials.credentialsByUrl.get(layerURL);
						// Null means nothing is registered for the service root; equal to
						// lastCredentials means those credentials were already returned and the
						// load failed again.
						if (credentials == null
								|| credentials == lastCredentials) {
							// Check again using the credentials of the
							// first two path levels of the URL.
							String rootFolderPart = null;
							Pattern p = Pattern
									.compile("^https?://.+?/.+?/");
							Matcher m = p.matcher(layerURL);
							if (m.find()) {
								rootFolderPart = m.group();
								credentials = ServiceCredentials.credentialsByUrl
										.get(rootFolderPart);
								// Credentials registered for that key are tried first, without
								// prompting, unless they are the ones that just failed.
								if (credentials != null
										&& credentials != lastCredentials) {
									lastCredentials = credentials;
									return new MapLoadAction<UserCredentials>(
											MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
											credentials);
								}
							}

							// Ask the listener for credentials until some
							// are registered for this URL.
							while (ServiceCredentials.credentialsByUrl.get(layerURL) == null) {
								action = loadListener.onWebMapLoadError(mapView,
										webMap, webMapLayer, mapLayer, error,
										creds);
								// A null response or any other action ends the loop at once and is
								// returned unchanged.
								if (action == null
										|| action.getAction() != MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER)
									return action;

								// At this point, the response is not null
								UserCredentials uc = action.getParameter();

								try {
									ServiceCredentials.create(layerURL, uc);
								} catch (Exception e) {
									// If ServiceCredentials.create throws, the response is
									// discarded and the listener is asked again.
									continue;
								}
								lastCredentials = uc;
								// Stored under both the service URL and the folder key, so other
								// layers on the same service or folder find them without a prompt.
								ServiceCredentials.credentialsByUrl.put(layerURL, uc);
								if (rootFolderPart != null) {
									ServiceCredentials.credentialsByUrl.put(rootFolderPart,
											uc);
								}
							}
							// Holds the listener's last response, whose credentials have just been
							// registered.
							return action;
						} else {
							// Newly found credentials are returned for another attempt and
							// remembered, so a second failure with them leads to a prompt.
							lastCredentials = credentials;
							return new MapLoadAction<UserCredentials>(
									MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
									credentials);
						}
					}
				}
			}
			// Reached only when no listener is set.
			return null;
		}
		
		@Override
		public void onWebMapLayerAdd(MapView mapView, WebMap webMap,
				WebMapLayer webMapLayer, Layer mapLayer, UserCredentials creds) {
			// Forwards to the caller's listener when one is set.
			if (loadListener != null) {
				loadListener.onWebMapLayerAdd(mapView, webMap, webMapLayer,
						mapLayer, creds);
			}
		}
	}


	/**
	 * The branch order matters: URL patterns are tested before declared types. The map holds a
	 * Future for deferred service infos, a finished Layer, or null. A layer whose builder throws
	 * is left out, and most such errors are swallowed.
	 */
	private Map<WebMapLayer, Object> createLayerMap(List<WebMapLayer> layers) {
		// Build a ordered list of layers
		LinkedHashMap<WebMapLayer, Object> layerMap = new LinkedHashMap<WebMapLayer, Object>();
		for (WebMapLayer layer : layers) {
			// Null list entries are skipped.
			if (layer == null) continue;
			// Layers interrupted during credential prefetch produce no entry at all.
			if (interruptedLayers!=null && interruptedLayers.contains(layer)) {
				continue;
			}
			String url = layer.getUrl();
			if (url == null) {
				// Layers without a URL are handled only as feature collections; the stored value
				// is null when createGroupLayer finds no sublayers.
				if (layer.getFeatureCollection() != null
						|| layer.getType() == WebMapLayer.Type.FEATURE_COLLECTION) {
					// Without a service URL, the layer is a group of feature
					// layers defined by a feature collection.
					layerMap.put(layer, createGroupLayer(layer));
				}
				// doesn't support other layers without URL.
				continue;
			}
			
			// Roughly tell the layer type from the URL. 
			if (url.matches(".+/MapServer/?$")) {
				try {
					final MapServiceInfoTask task = new MapServiceInfoTask(url, layerHandler.getCredentials(url));
					WebMapLoadCallable<MapServiceInfo> callable = new WebMapLoadCallable<MapServiceInfo>(task, 
							webMap, mapView, layer, new LayerLoadListener());
					// Runs on the view's downloader's secondary executor; loadLayers collects the
					// result. Any exception while creating or submitting is logged and the layer
					// skipped.
					Future<LoadResult<MapServiceInfo>> future = mapView.mapSurface.downloader.secondaryExecutor.submit(callable);
					layerMap.put(layer, future);
				} catch (Exception e) {
					Log.e("ArcGIS", "Failed to load a map layer!", e);
					continue;
				}
			} else if (url.contains("/FeatureServer")
					|| url.matches(".+/MapServer/\\d+.*")) {
				try {
					// Built at once without service info; any exception, including a mode name
					// that does not convert, drops the layer silently.
					layerMap.put(layer, createPlainFeatureLayer(layer));
				} catch (Exception e) {
				}
			} else if (url.contains("/ImageServer")) {
				try { 
					layerMap.put(layer, createImageLayer(layer));
				} catch (Exception e) {
					
				}
			} else if (url.startsWith("BingMaps")) {
				layerMap.put(layer, createBingLayer(layer));
			} else if (url.startsWith("OpenStreetMap")) {
				layerMap.put(layer, createOpenStreetLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.CSV) {
				layerMap.put(layer, createCsvLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.WMS) {
				layerMap.put(layer, createWmsLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.WMTS) {
				layerMap.put(layer, createWmtsLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.KML) {
				layerMap.put(layer, createKmlLayer(layer));
			} else {
				// Fallback for any other URL: loadLayers turns its result into a layer only when
				// the service type is "Feature Layer".
				try {
					final LayerServiceInfoTask task = new LayerServiceInfoTask(url, layerHandler.getCredentials(url));
					WebMapLoadCallable<LayerServiceInfo> callable = new WebMapLoadCallable<LayerServiceInfo>(task, 
							webMap, mapView, layer, new LayerLoadListener());
					Future<LoadResult<LayerServiceInfo>> future = mapView.mapSurface.downloader.secondaryExecutor.submit(callable);
					layerMap.put(layer, future);
				} catch (Exception e) {
					// A submit failure on an operational layer is posted as an unsupported-layer
					// status; on a base layer it is reported as an init failure of the whole view.
					if (!layer.mIsBaseLayer) {
						mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_UNSUPPORTED_LAYER));
					} else {
						mapView.reportInitFailure(new UnsupportedOperationException("WebMap.Layer: " + url));
					}
					continue;
				}
			}
		}
		return layerMap;
	}

	/* Create WebMap.Layer instances using loaded service info. */

	/** Create the layer element, for example: https://server/arcgis/rest/.../MapServer */
	private Layer createMapServiceLayer(WebMapLayer layer,
			LoadResult<MapServiceInfo> result, SpatialReference mapSpatialRef) {

		// Resolves the service into a tiled or a dynamic layer and applies web map sublayer
		// definitions to the dynamic one.
		MapServiceInfo info = result.value;
		// Clears the definition cache, which is keyed only by sublayer id, so another service's
		// entries are not reused; it is cleared again after finishLayer, which still reads it
		// through resolveLayerId.
		layerDefinitions = null;

		Layer resultLayer = null;

		// Create map sever layer
		// If map tile layer spatial reference is different from the map
		// spatial reference, create dynamic map service layer instead.
		final UserCredentials credentials = result.credentials;
		// Tiled only if the service has tile info and either no map reference is known yet or both
		// references match. For the first base map, loadLayers has just set the reference from
		// this same service, so a tiled base map stays tiled.
		if (info.getTileInfo() != null
				&& (mapSpatialRef == null || JsonGeneratorUtil
						.isSameSpatialReference(mapSpatialRef,
								info.getSpatialReference()))) {
			resultLayer = new ArcGISTiledMapServiceLayer(
					layer.getUrl(), credentials, false);
		} else {
			// Also fills the definition cache, so the sublayer loop below reuses parsed
			// definitions instead of parsing again.
			int[] visibleLayerIds = getVisibleLayerIds(layer);
			ArcGISDynamicMapServiceLayer dynLayer = new ArcGISDynamicMapServiceLayer(
					layer.getUrl(), visibleLayerIds, layer.getInvisibleLegendLayers(), credentials, false);
			resultLayer = dynLayer;
			List<WebMapSubLayer> subLayers = layer.getLayers();
			if (subLayers != null && subLayers.size() > 0) {
				Map<Integer, String> layerDefs = new HashMap<Integer, String>();
				List<DynamicLayerInfo> dynLayerInfos = new ArrayList<DynamicLayerInfo>();
				for (WebMapSubLayer subLayer : subLayers) {
					LayerDefinition def = loadLayerDefinition(subLayer.getLayerId(), subLayer.getLayerDefinition());
					// Uses the map-source id from the definition when there is one, so definitions
					// and dynamic infos are keyed by the service's real layer id.
					int id = resolveLayerId(subLayer);
					
					// Sublayers without a parsable definition get no entry in either list.
					if (def != null) {
						if (def.getDescription() != null) {
							layerDefs.put(id, def.getDescription());
						}
						dynLayerInfos.add(new DynamicLayerInfo(id, def.getDrawingInfo(), def.getSource()));
					}
				}
				// Both are set even when every sublayer lacked a definition and the collections
				// are empty.
				dynLayer.setLayerDefinitions(layerDefs);
				dynLayer.setDynamicLayerInfos(dynLayerInfos);
			}
		}

		// Service info is attached before finishLayer, which submits init.
		resultLayer.setServiceInfo(info);

		// Process sub layers
		resultLayer = finishLayer(layer, resultLayer);
		layerDefinitions = null;

		return resultLayer;
	}

	/**
	 * Replaces web map sublayer ids in the visible list with the service layer ids their
	 * definitions point to. Example: visible [0, 1], sublayer 0 with a map-layer source of 2 gives
	 * [2, 1]. Only the first matching position is replaced.
	 */
	private int[] getVisibleLayerIds(WebMapLayer layer) {

		int[] visibleLayerIds = layer.getVisibleLayers();
		List<WebMapSubLayer> subLayers = layer.getLayers();

		if (subLayers != null && !subLayers.isEmpty()) {
			for (WebMapSubLayer subLayer : subLayers) {
				LayerDefinition def = loadLayerDefinition(subLayer.getLayerId(), subLayer.getLayerDefinition());
				if (def != null && def.getSource() != null &&
						def.getSource().getType() == LayerSource.LayerType.MAPLAYER) {
					for (int i = 0; i < visibleLayerIds.length; i++) {
						if (visibleLayerIds[i] == subLayer.getLayerId()) {
							visibleLayerIds[i] = ((LayerMapSource) def.getSource()).getLayerId();
							break;
						}
					}
				}
			}
		}
		return visibleLayerIds;
	}

	private Layer createPlainFeatureLayer(WebMapLayer layer) throws InterruptedException, ExecutionException {
		// Used where no service info has been fetched; only a capabilities override, if any, is
		// applied.
		return createFeatureLayer(layer, (LayerServiceInfo) null);
	}
	
	/** Create the layer element, for example: 
	 * https://server/arcgis/rest/.../MapServer/layer_id or
	 * https://server/arcgis/rest/.../FeatureServer/layer_id */
	private Layer createFeatureLayer(WebMapLayer layer, LayerServiceInfo info)
			throws InterruptedException, ExecutionException {

		String layerDefOverride = layer.getLayerDefinitionOverride();

		// The web map mode is converted by name; a name with no MODE constant makes valueOf throw,
		// which from loadLayers propagates out of the whole call.
		final ArcGISFeatureLayer.MODE mode = (layer.getMode() == null) ? null : ArcGISFeatureLayer.MODE
				.valueOf(layer.getMode().toString());
		Layer resultLayer = new ArcGISFeatureLayer(
				layer.getUrl(), layerDefOverride, mode, false, layerHandler.getCredentials(layer.getUrl()));

		String capabilities = layer.getCapabilitiesOverride();
		// With service info, the capabilities override is written into it; without, the override
		// string itself is handed to setServiceInfo.
		if (info != null) {

			resultLayer.setServiceInfo(info);

			if (capabilities != null && capabilities.length() > 0) {
				info.setCapabilities(capabilities);
			}
		} else {
			if (capabilities != null && capabilities.length() > 0) {
				resultLayer.setServiceInfo(capabilities);
			}
		}

		resultLayer = finishLayer(layer, resultLayer);

		return resultLayer;
	}

	/** Create a group layer. The layer has embedded definition in webmap JSON. */
	private GroupLayer createGroupLayer(WebMapLayer layer) {

		// Returns null when the collection cannot be read or has no sublayers. Sublayers do not
		// pass through finishLayer; each gets its settings and init here.
		GroupLayer glayer = null;
		FeatureCollection collection = null;

		// A non-empty item id means the collection is stored as a separate portal item, fetched
		// through the portal of the web map's item; otherwise it is embedded in the layer.
		if (layer.getItemId() != null && layer.getItemId().length() > 0) {
			JsonParser parser = null;
			try {

				PortalItem portalItem = webMap.getInfo();
				if (portalItem != null) {

					// Replaces portalItem with the layer's own item before its data is read.
					portalItem = PortalItem.fetchItem(portalItem.getPortal(),
							layer.getItemId());

					InputStream stream = portalItem.fetchData();
					parser = JsonGeneratorUtil.createParser(stream);
					// Moves to the first token, which FeatureCollection.fromJson reads from.
					parser.nextToken();
					collection = FeatureCollection.fromJson(parser);

				}
			} catch (Exception e) {
				// Any fetch or parse error is printed and leaves collection null, so no group
				// layer is built.
				e.printStackTrace();
			} finally {
				if (parser != null) {
					try {
						parser.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			collection = layer.getFeatureCollection();
		}

		if (collection != null && collection.getLayers() != null
				&& collection.getLayers().size() > 0) {

			glayer = new GroupLayer();

			glayer.setTitle(layer.getTitle());

			glayer.bindWebMapLayer(this, layer);
			glayer.setVisible(layer.isVisible());

			for (int i = 0; i < collection.getLayers().size(); i++) {

				WebMapSubLayer subLayer = collection
						.getLayers().get(i);
				String layerDefinitional = subLayer.getLayerDefinition();
				FeatureSet fs = subLayer.getFeatureSet();
				// Applied to the feature set before it is handed to the feature layer.
				GraphicsUtil.updateTextSymbolsText(fs);
				Layer fLayer = new ArcGISFeatureLayer(
						layerDefinitional, null, fs, null, false);

					// Each sublayer gets the web map's initial extent, as finishLayer does for
					// other layers.
					if (webMap!=null) {
						fLayer.setInitialExtent(webMap.getInitExtent());
					}
				
				if (!layer.isVisible()) {
					fLayer.setVisible(false);
				}
				
				// Popup info of this feature collection layer, if any.
				ArcGISPopupInfo popupInfo = null;
				if (subLayer.getWebMapPopupInfo() != null) {
					popupInfo = new ArcGISPopupInfo(subLayer.getWebMapPopupInfo());
					applyScaleRange(popupInfo, layer);
					popupInfo.setWebMapFeatureCollection(true);
				}
				
				Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
				// Popups are always keyed by 0, and the entry is null when the sublayer has no
				// popup info.
				popupInfos.put(0, popupInfo);
				fLayer.setPopupInfos(popupInfos);
				fLayer.setOpacity(layer.getOpacity());
				fLayer.setWebMapBaselayer(layer.mIsBaseLayer);
				fLayer.submitInitLayer();
				
				glayer.addLayer(fLayer);
			}
			glayer.setShowLegend(collection.isShowLegend());
		}
		return glayer;
	}

	/** Create the layer element, for example: https://server/arcgis/rest/.../ImageServer */
	private Layer createImageLayer(WebMapLayer layer)
			throws InterruptedException, ExecutionException {

		// Copies every image parameter from the web map layer; the layer definition override is
		// applied after construction.
		ImageServiceParameters params = new ImageServiceParameters();
		params.setBandIds(layer.getBandIds());
		params.setRenderingRule(layer.getRenderingRule());
		params.setMosaicRule(layer.getMosaicRule());
		params.setFormat(layer.getImageFormat());
		params.setCompressionQuality(layer.getImageCompressionQuality());
		params.setInterpolation(layer.getImageInterpolation());
		params.setNoData(layer.getImageNoDataPixelValue());
		params.setNoDataInterpretation(layer.getImageNoDataInterpretation());
		final UserCredentials credentials = layerHandler.getCredentials(layer.getUrl());
		ArcGISImageServiceLayer resultLayer = new ArcGISImageServiceLayer(
				layer.getUrl(), params, credentials, false);

		resultLayer.setLayerDefinitionOverride(layer.getLayerDefinitionOverride());

		// finishLayer returns the layer it was given, so this cast always holds.
		resultLayer = (ArcGISImageServiceLayer) finishLayer(layer, resultLayer);

		return resultLayer;
	}

	private Layer createBingLayer(WebMapLayer layer) {
		Layer resultLayer = null;

		// The key comes from the view first; only a blank key triggers a lookup on the layer's
		// portal.
		String appId = mapView.appId;
		if (appId == null || appId.trim().equals("")) {
			try {
				String ags = layer.getPortalUrl();
				if (ags != null) {
					if (ags.contains("/sharing"))
						ags = ags.substring(0, ags.indexOf("/sharing"));

					UserCredentials creds = null;
					// If the portal URL of the webmap and of this layer are
					// the same, reuse the credentials.
					if (sameHost(ags, webMap != null ? webMap.getInfo()
							.getPortal().getUrl() : null)) {
						creds = webMap.getCredentials();
					}
					Portal portal = new Portal(ags, creds);
					PortalInfo info = portal.fetchPortalInfo();
					appId = info.getBingKey();
				}
			} catch (Exception e) {
				// Failures are logged and the key stays blank, which leads to the error report
				// below.
				Log.e("ArcGIS", "", e);
			}

			if (appId == null || appId.trim().equals("")) {
				Log.e("ArcGIS", "Missing AppId:",
						new UnsupportedOperationException(
								"A Bing Maps layer cannot be created if no appID is provided. "
										+ "Please provide a valid appID."));
				if (useStatusCallback) {
					// Post a status callback to the user.
					mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER));
				} else if (loadListener != null) {
					// Invoke the map load listener with the error
					loadListener.onWebMapLoadError(mapView, webMap, layer, null,
							new OnStatusChangedListener.EsriStatusException(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER), null);
				}
				// Returns null, so createLayerMap stores null and loadLayers skips the layer.
				return resultLayer;
			}
		}
		// Drops the first BingMaps prefix, so BingMapsRoad yields the style name Road.
		final BingMapsLayer.MapStyle mapStyle = BingMapsLayer.MapStyle
				.fromString(layer.getUrl().replaceFirst("BingMaps", ""));
		BingMapsLayer bingLayer = new BingMapsLayer(appId, mapStyle, false);
		resultLayer = finishLayer(layer, bingLayer);

		return resultLayer;
	}

	private Layer createOpenStreetLayer(WebMapLayer layer) {
		Layer resultLayer = null;
		// Built with no settings of its own; finishLayer applies the web map options.
		OpenStreetMapLayer osmLayer = new OpenStreetMapLayer(false);
		resultLayer = finishLayer(layer, osmLayer);
		return resultLayer;
	}

	/** Create the layer element. The layer is defined by KML file. */
	private Layer createKmlLayer(WebMapLayer layer) {
		// Built with a WGS84 default and without init; loadLayers or invokeOnWebMapLoadListener
		// sets the final reference and submits init. finishLayer is not used, so opacity,
		// visibility and scales are set here and no popups or query URLs are applied.
		final String kmlPath = layer.getUrl();
		final SpatialReference sr = SpatialReference.create(SpatialReference.WKID_WGS84);
		KMLLayer retLayer = new KMLLayer(kmlPath, sr, false);
		((Layer) retLayer).setTitle(layer.getTitle());
		((Layer) retLayer).bindWebMapLayer(this, layer);
		
		// The visible folder ids are passed to the layer as a List<Integer> through
		// setServiceInfo.
		int[] visibleFolders = layer.getVisibleFolders();
		if (visibleFolders != null && visibleFolders.length > 0) {
			final List<Integer> visibleItems = new ArrayList<Integer>();
			for (int f : visibleFolders) {
				visibleItems.add(new Integer(f));
			}
			((Layer) retLayer).setServiceInfo(visibleItems);
		}
		retLayer.setOpacity(layer.getOpacity());
		retLayer.setVisible(layer.isVisible());
		retLayer.setMinScale(layer.getMinScale());
		retLayer.setMaxScale(layer.getMaxScale());
		return retLayer;
	}

	/** Create the layer element. The layer is defined as CSV. */
	private Layer createCsvLayer(WebMapLayer layer) {
		// The layer definition override string is passed as the first CSVLayer constructor
		// argument, alongside the URL and field settings.
		String data = layer.getLayerDefinitionOverride();
		
		CSVLayer.CSVConfig config = new CSVLayer.CSVConfig(); 
		config.columnDelimiter = layer.getColumnDelimiter();
		config.url = layer.getUrl();
		config.latitudeField = layer.getLatitudeFieldName();
		config.longitudeField = layer.getLongitudeFieldName();
		
		return finishLayer(layer, new CSVLayer(data, config, false)); 
	}

	/** Create the layer element. The layer is defined as WMS. */
	private Layer createWmsLayer(WebMapLayer layer) {
		
		// The capabilities object is filled from web map fields; the map URL is stored as its
		// update sequence.
		WmsCapabilities capabilities = new WmsCapabilities();
		capabilities.setVersion(layer.getWmsVersion());
		capabilities.setUpdateSequence(layer.getMapUrl());
		
		LayerExtent extent = new LayerExtent();
		// Version 1.3.0 gives the extent a CRS type; every other version gives SRS.
		if (layer.getWmsVersion().equals("1.3.0")) {
			extent.setType(LayerExtent.CRS);
		} else {
			extent.setType(LayerExtent.SRS);
		}
		
		extent.setEnvelope(layer.getExtent());
		capabilities.setExtent(extent);
		
		if (layer.getSpatialRefs() != null && layer.getSpatialRefs().size() > 0) {
			List<String> names = new ArrayList<String>();
			for (SpatialReference sr : layer.getSpatialRefs()) {
				// Each reference becomes an EPSG name, for example WKID 3857 gives EPSG:3857.
				names.add("EPSG:"+sr.getID());
			}
			capabilities.setLayerNames(names);
		}
		
		if (layer.getLayers() != null && layer.getLayers().size() > 0) {
			ArrayList<com.esri.core.internal.tasks.wms.Layer> lys = new ArrayList<com.esri.core.internal.tasks.wms.Layer>(); 
			for (WebMapSubLayer sl : layer.getLayers()) {
				com.esri.core.internal.tasks.wms.Layer ly = new com.esri.core.internal.tasks.wms.Layer();
				ly.setName(sl.getName());
				ly.setTitle(sl.getTitle());
				ly.setLegendUrl(sl.getLegendURL());
				lys.add(ly);
			}
			capabilities.setRootLayers(lys);
		}
		
		final String[] visibleLayers = (layer.getWmsVisibleLayers() != null) ? layer.getWmsVisibleLayers().toArray(new String[0]) : null;
		// The visible list is null when the web map gives none.
		Layer wmsLayer = new WMSLayer(layer.getUrl(), null, true, visibleLayers, null, false);
		wmsLayer.setServiceInfo(capabilities);

		// finishLayer returns the same instance, so wmsLayer is already finished when returned.
		finishLayer(layer, wmsLayer);
		return wmsLayer;
	}

	private Layer createWmtsLayer(WebMapLayer layer) {
		// The service info is built from the web map layer itself, and only its first layer info
		// is used; the reference comes from the layer's tile info.
		final WMTSServiceInfo serviceInfo = new WMTSServiceInfo(layer);
		return finishLayer(layer, new WMTSLayer((WMTSLayerInfo) serviceInfo.getLayerInfos().get(0), 
				layer.getTileInfo().getSpatialReference(), layer.getWmtsTemplateUrl()));
	}


	/**
	 * Returns the cached layer definition of the layer, or parses it from the
	 * JSON embedded in the web map and caches it.
	 * 
	 * @param layerId
	 * @param layerDefinition
	 */
	private LayerDefinition loadLayerDefinition(int layerId, String layerDefinition) {
		// Returns null when the JSON is null, unparsable or not an object. Parse failures are
		// logged only, and null results are not cached, so the same id is parsed again on a later
		// call.
		LayerDefinition serviceLayerDefinition = null;
		// The cache lives for one map service layer and is keyed only by sub-layer ID. For an ID
		// already cached, the JSON passed in is not parsed.
		if (layerDefinitions == null) {
			layerDefinitions = new HashMap<Integer, LayerDefinition>();
		} else {
			serviceLayerDefinition = layerDefinitions.get(layerId);
		}
		JsonParser parser = null;
		try {
			if (serviceLayerDefinition == null) {
				if (layerDefinition != null) {
					// Parse the definition embedded in the web map JSON.
						parser = JsonGeneratorUtil.createParser(layerDefinition);

					if (parser != null) {
						parser.nextToken();
						// Only an object start is parsed; any other first token leaves the result
						// null.
						if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
							serviceLayerDefinition = LayerDefinition
									.fromJson(parser);
							layerDefinitions.put(layerId, serviceLayerDefinition);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i("ArcGIS",
					"Failed to parse the layer definition for layer :" + layerId,
					e);
		}
		return serviceLayerDefinition;
	}

	/**
	 * Find the layer ID from the WebMapSubLayer object passed, This function
	 * will prefer any redefinition of the layer ID in the layer definition if
	 * found. For example a feature layer which shows only layer ID = 2 from a
	 * service will have a layer definition of layer ID = 0 with a layer source
	 * pointing to the map layer ID = 2.
	 * 
	 * @param layer
	 *            The WebMap layer from the WebMap JSON
	 * @return layer id
	 */
	private int resolveLayerId(WebMapSubLayer layer) {

		// Reads only the cache and never parses, so a sublayer whose definition was not loaded for
		// the current map service keeps its web map id. Null input gives -1.
		LayerDefinition def;
		if (layer == null)
			return -1;

		if (layerDefinitions != null && !layerDefinitions.isEmpty()) {
			def = layerDefinitions.get(layer
					.getLayerId());
			if (def != null) {
				LayerSource source = def.getSource();
				if (source != null && source instanceof LayerMapSource) {
					return ((LayerMapSource) source).getLayerId();
				}
			}
		}
		return layer.getLayerId();
	}

	/** Final process to create the layer. */
	private Layer finishLayer(WebMapLayer layer, Layer resultLayer) {

		// Applies the web map settings and returns the same layer it was given. A layer with a
		// sublayer list gets popups and query URLs keyed by resolved id; an empty list leaves both
		// maps null. Without a list, one popup and URL are keyed by 0.
		Map<Integer, ArcGISPopupInfo> popupInfos = null;
		Map<Integer, String> queryUrls = null;
		if (layer != null) {

			resultLayer.setTitle(layer.getTitle());
			if (!layer.isVisible()) {
				resultLayer.setVisible(false);
			}

			// Configure the sub layers if any
			if (layer.getLayers() != null) {
				List<WebMapSubLayer> subLayers = layer.getLayers();
				if (!subLayers.isEmpty()) {
					popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
					queryUrls = new HashMap<Integer, String>();

					for (WebMapSubLayer subLayer : subLayers) {
						int layerId = resolveLayerId(subLayer);

						if (subLayer.getWebMapPopupInfo() != null) {
							// Rewrites the popup's layer URL before ArcGISPopupInfo copies it.
							updatePopupLayerUrl(subLayer.getWebMapPopupInfo(), layer, layerId);
							ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(subLayer.getWebMapPopupInfo());
							applyScaleRange(popupInfo, layer);
							popupInfos.put(layerId, popupInfo);
						}

						String url;
						// The default query URL is the service URL plus the resolved id, for
						// example .../MapServer with id 2 gives .../MapServer/2.
						if (subLayer.getLayerURL() == null) {
							url = new StringBuilder(layer.getUrl()).append("/")
									.append(String.valueOf(layerId)).toString();
						} else {
							url = subLayer.getLayerURL();
						}
						if (url != null) {
							queryUrls.put(layerId, url);
						}
					}
				}
			} else {// Single sub layer
				WebMapPopupInfo info = layer.getWebMapPopupInfo();
				if (info != null) {
					popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
					queryUrls = new HashMap<Integer, String>();

					ArcGISPopupInfo mInfo = new ArcGISPopupInfo(info);
					applyScaleRange(mInfo, layer);
					popupInfos.put(0, mInfo);
					if (info.getLayerUrl() != null &&
							info.getLayerUrl().trim().length() > 0) {
						// A non-blank popup URL wins; otherwise the layer's own URL is used for
						// key 0.
						queryUrls.put(0, info.getLayerUrl());
					} else {
						queryUrls.put(0, layer.getUrl());
					}
				}
			}
			// Disabled popups skip only the popup map; query URLs and other settings are still
			// applied.
			if (!layer.isDisablePopup()) {
				resultLayer.setPopupInfos(popupInfos);
			}
			resultLayer.setQueryUrls(queryUrls);
			resultLayer.setMinScale(layer.getMinScale());
			resultLayer.setMaxScale(layer.getMaxScale());
			resultLayer.setOpacity(layer.getOpacity());

			resultLayer.setWebMapBaselayer(layer.mIsBaseLayer);
			resultLayer.setShowLegend(layer.isShowLegend());
		}

		if (webMap!=null) {
			resultLayer.setInitialExtent(webMap.getInitExtent());
		}
		// Bound even when the web map layer is null, so the loader is reachable from every
		// finished layer.
		resultLayer.bindWebMapLayer(this, layer);
		
		// Init the layer now (it is no-op if rendering is done)
		resultLayer.submitInitLayer();

		return resultLayer;
	}

	/**
	 * Sync the min and max scale of the webmap layer to the popup info.
	 */
	private void applyScaleRange(PopupInfo popupInfo, WebMapLayer layer) {
		// Popups take the same scale range as their layer.
		popupInfo.setMinScale(layer.getMinScale());
		popupInfo.setMaxScale(layer.getMaxScale());
	}

	private void updatePopupLayerUrl(WebMapPopupInfo popupInfo,
			WebMapLayer layer, int layerId) {
		// A URL that already ends in the id text is kept; otherwise it becomes the layer URL plus
		// / and the id, for example .../MapServer with id 3 gives .../MapServer/3.
		if (popupInfo.getLayerUrl() != null && popupInfo.getLayerUrl().endsWith(String.valueOf(layerId))) {
			return;
		} else {
			String url = layer.getUrl();
			popupInfo.setLayerUrl(url + "/" + layerId);
		}
	}

	/**
	 * Compares the whole URLs after the scheme is stripped, ignoring case, so differing paths also
	 * count as different.
	 */
	private boolean sameHost(String url, String url2) {
		url = stripScheme(url);
		url2 = stripScheme(url2);

		return url.equalsIgnoreCase(url2);
	}

	private String stripScheme(String url) {

		// Null is returned unchanged.
		if (url != null) {
			// Check for scheme of https:// else http://
			if (url.startsWith("https://")) {
				url = url.substring(7);
			} else {
				url = url.substring(6);
			}
		}
		return url;
	}
}
