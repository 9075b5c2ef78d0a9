package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LOD;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.ags.TileRequestTask;
import com.esri.core.internal.tasks.ags.TileParameters;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Tiled layer backed by an ArcGIS map service. Tile bytes are fetched per level, column and row,
 * and sub-layer metadata is cached by layer ID.
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {

	private ArcGISLayerInfo[] layers = null;
	private ArcGISLayerInfo[] allLayers = null;
	private MapServiceCapabilities capabilities = null;

	// ETag of the service's no-data tile
	String noDataTileETag = "";

	private boolean exportTilesAllowed = false;
	private Map<Integer, LayerServiceInfo> layerServiceInfos = Collections.synchronizedMap(new HashMap<Integer, LayerServiceInfo>());

	/**
	 * Matches a response only when its first etag header equals noDataTileETag. While the ETag is
	 * empty or null, no real tile is intercepted.
	 */
	ResponseListener noDataTileListener = new ResponseListener() {
		// intercept responses carrying the no-data tile's ETag
		@Override
		public boolean onResponseInterception(HttpResponse response) {
			Header[] headers = response.getHeaders("etag");

			if (headers != null && headers.length > 0
					&& noDataTileETag != null
					&& noDataTileETag.equals(headers[0].getValue()))
				return true;

			return false;
		}
	};


	private boolean legendRetrieved;

	/**
	 * Creates an ArcGISTiledMapServiceLayer for the given map service URL.
	 *
	 * @param url
	 *            Reference to the ArcGISTiledMapServiceLayerURL.
	 * @param credentials
	 *            The credential to access the services (layers info and tile
	 *            cache).
	 * @param isForceInit
	 *            Whether to start initializing the layer in the background.
	 */
	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials,
			boolean isForceInit) {
		super(url);
		this.credentials = credentials;

		// Initialization runs on the service executor. If the executor rejects the task, nothing
		// starts and the layer stays uninitialized.
		if (isForceInit) {
			try {
				getServiceExecutor().submit(new Runnable() {

					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException rje) {
				// ignore
			}
		}
	}

	/**
	 * Creates an ArcGISTiledMapServiceLayer for the given map service URL.
	 * 
	 * @param url
	 *            Reference to the ArcGISTiledMapServiceLayerURL.
	 */
	public ArcGISTiledMapServiceLayer(String url) {
		this(url, null, true);
	}

	/**
	 * Creates an ArcGISTiledMapServiceLayer for the given map service URL.
	 *
	 * @param url
	 *            Reference to the ArcGISTiledMapServiceLayerURL.
	 * @param credentials
	 *            The credential to access the services (layers info and tile
	 *            cache).
	 */
	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
		this(url, credentials, true);
	}

	protected void initLayer() {
		// The native handle is created only once. If it is still 0 afterwards, creation failed and
		// status -1000 is reported.
		if (getID() == 0)
			nativeHandle = create();

		if (getID() == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));

			Log.e("ArcGIS", "url =" + getUrl());

		} else {
			MapServiceInfo mapServiceInfo = null;
			try {
				if (serviceInfo != null)
					mapServiceInfo = (MapServiceInfo) serviceInfo;
				else {
					MapServiceInfoTask requestor = new MapServiceInfoTask(
							getUrl(), credentials);
					mapServiceInfo = requestor.fetchMapServiceInfo();
				}

				// A fetched service info is stored only when none was preset, so a preset
				// serviceInfo is never replaced.
				if (serviceInfo == null)
					serviceInfo = mapServiceInfo;

				// A null service info leads to the catch block, which sets status -1001.
				if (mapServiceInfo == null)
					throw new Exception(
							"layer initialization failed due to invalid URL or credential");

				// A name set before init is kept. Only a null or empty name is replaced by the
				// service's map name.
				if (getName() == null || getName().length() <= 0)
					setName(mapServiceInfo.getMapName());

				capabilities = mapServiceInfo.getCapabilities();

				exportTilesAllowed = mapServiceInfo.isExportTilesAllowed();

				setFullExtent(mapServiceInfo.getFullExtent());

				setDefaultSpatialReference(mapServiceInfo.getSpatialReference());

				initializeMinMaxScale(mapServiceInfo.getMinScale(),
						mapServiceInfo.getMaxScale());

				setLayerInfos(mapServiceInfo.getMapServiceLayerInfos());

				com.esri.core.ags.TileInfo tileInfo = mapServiceInfo
						.getTileInfo();

				// The LOD scales and resolutions are copied into parallel arrays, with index i in
				// each array referring to the same level. Without a tile info, no tile scheme is
				// set here.
				if (tileInfo != null) {
					List<LOD> lodsList = tileInfo.getLODs();
					double[] lodScalesArray = new double[lodsList.size()];
					double[] lodResolutionsArray = new double[lodsList.size()];

					for (int i = 0; i < lodsList.size(); i++) {
						lodScalesArray[i] = lodsList.get(i).getScale();
						lodResolutionsArray[i] = lodsList.get(i)
								.getResolution();
					}

					setTileInfo(new TiledServiceLayer.TileInfo(
							tileInfo.getOrigin(), lodScalesArray,
							lodResolutionsArray, lodsList.size(), tileInfo
									.getDPI(), tileInfo.getCols(), tileInfo
									.getRows()));
				}

				// process initial extent
				Envelope initialExtent = getInitialExtent();
				// A caller-supplied initial extent is taken to be in WGS84 (4326) and is projected
				// into the service's spatial reference. Otherwise the service's own initial extent
				// is used unchanged.
				if (initialExtent == null || initialExtent.isEmpty())
					setInitialExtent(mapServiceInfo.getInitialExtent())
							;
				else
					setInitialExtent( // transform to map SR
							(Envelope) GeometryEngine
									.project(
											getInitialExtent(),
											SpatialReference.create(4326),
											getDefaultSpatialReference()));

				super.initLayer();

				// This runs after super.initLayer(), once the layer is set up. Tile requests made
				// before it finishes see the initial empty ETag.
				retrieveNoDataTileETag();

			} catch (Exception e) {

				Log.e("ArcGIS", "url =" + getUrl(), e);

				// Security failures report the exception's own code as the status. All other
				// failures report -1001.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
							.getCode()));
				} else {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));

				}
			}
		}
	}

	/**
	 * With null input, layers becomes empty and allLayers keeps its previous value. Otherwise
	 * allLayers holds every layer and layers holds only those that the builder added to the list.
	 */
	void setLayerInfos(LayerServiceInfo[] mapServiceLayerInfos) {
		if (mapServiceLayerInfos != null) {
			ArrayList<ArcGISLayerInfo> list = new ArrayList<ArcGISLayerInfo>();
			allLayers = ArcGISDynamicMapServiceLayer.buildLayerInfos(mapServiceLayerInfos,
					list, null, null);
			layers = (ArcGISLayerInfo[]) list.toArray(new ArcGISLayerInfo[0]);
		} else {
			layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Gets the current map service information.
	 * 
	 * @return current map service information, or null if not available.
	 */
	public MapServiceInfo getMapServiceInfo() {
		return serviceInfo instanceof MapServiceInfo ? (MapServiceInfo) serviceInfo
				: null;
	}

	/**
	 * Gets all the immediate children layers of this map service.
	 * 
	 * @return return All the immediate children layers of this map service.
	 */
	public ArcGISLayerInfo[] getLayers() {
		return layers;
	}

	/**
	 * Gets all the layers in the map service.
	 * 
	 * @return All the layers in the map service.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/**
	 * Gets the MapServiceCapabilities object that has the information of what
	 * query capability are allowed to perform on the map service info.
	 * 
	 * @return the MapServiceCapabilities object that has the information of
	 *         what query capability are allowed to perform on the map service
	 *         info.
	 */
	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	@Deprecated
	@Override
	public ArcGISPopupInfo getPopupInfo(int layerID) {
		ArcGISPopupInfo info = super.getPopupInfo(layerID);
		// A popup without layer service info fetches it synchronously on the calling thread. A
		// failure is only logged, and the popup is returned without that info.
		if (info != null && info.layerServiceInfo == null) {
			try {
				info.fetchLayerInfo(info.layerUrl, credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return info;
	}

	@Override
	public final String getQueryUrl(int subLayerID) {
		String layerSource = super.getQueryUrl(subLayerID);
		if (layerSource == null) { // check has sub layer
			MapServiceInfo serviceInfo = getMapServiceInfo();
			if (serviceInfo == null)
				return null;
			LayerServiceInfo[] infos = serviceInfo.getMapServiceLayerInfos();
			if (infos == null)
				return null;
			// The layer URL is used only for a matching ID that has no sub-layers (null or empty
			// list). Group layers and unknown IDs return null.
			loop: for (LayerServiceInfo info : infos) {
				if (info.getId() == subLayerID
						&& (info.getSubLayerIds() == null || (info
								.getSubLayerIds() != null && info
								.getSubLayerIds().size() == 0))) {
					layerSource = getUrl() + "/" + subLayerID;
					break loop;
				}
			}
		}
		return layerSource;
	}

	@Deprecated
	public ArcGISPopupInfo createPopupInfo(int layerID) {
		ArcGISPopupInfo arcgisPopupInfo = getPopupInfo(layerID);
		// When no popup exists, a fresh one is built with one field info per service field, keyed
		// by field name and labeled by alias, in service order. If the fetch fails, the popup is
		// returned without field infos.
		if (arcgisPopupInfo == null) {
			arcgisPopupInfo = new ArcGISPopupInfo(new PopupInfo());
			try {
				arcgisPopupInfo.fetchLayerInfo(getUrl() + "/" + layerID,
						credentials);
				LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
				for (Field f : arcgisPopupInfo.layerServiceInfo.getFields()) {
					PopupFieldInfo fieldInfo = new PopupFieldInfo();
					fieldInfo.setFieldName(f.getName());
					fieldInfo.setLabel(f.getAlias());
					fieldInfos.put(f.getName(), fieldInfo);
				}
				arcgisPopupInfo.setFieldInfos(fieldInfos);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return arcgisPopupInfo;
	}

	/**
	 * Creates the pop-up info for the given layer and callback on the callback
	 * handler
	 * 
	 * @param layerID
	 *            the layer ID
	 * @param callbackHandler
	 *            notified with the result or the error, may be null
	 * @return the pending pop-up info
	 */
	public Future<ArcGISPopupInfo> createPopupInfo(final int layerID,
			final CallbackListener<ArcGISPopupInfo> callbackHandler) {
		// Runs on the shared fixed pool. The callback's onCallback fires from finally in every
		// case: on failure it receives null after onError has been called, and the exception still
		// propagates to the Future.
		return SharedExecutors.fixedPool.submit(new Callable<ArcGISPopupInfo>() {

			@Override
			public ArcGISPopupInfo call() throws Exception {
				ArcGISPopupInfo arcgisPopupInfo = ArcGISTiledMapServiceLayer.super.getPopupInfo(layerID);
				try {
					// The check for cancellation happens before any network request.
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					if (arcgisPopupInfo == null) {
						arcgisPopupInfo = new ArcGISPopupInfo(new PopupInfo());
						// Layer service info cached by an earlier fetch is reused before the
						// server is asked.
						arcgisPopupInfo.layerServiceInfo = layerServiceInfos.get(layerID);
						if (arcgisPopupInfo.layerServiceInfo == null) {
							arcgisPopupInfo.layerServiceInfo = new LayerServiceInfoTask(
									getUrl() + "/" + layerID, credentials)
									.fetchLayerServiceInfo();
							if (arcgisPopupInfo.layerServiceInfo != null) {
								LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
								for (Field f : arcgisPopupInfo.layerServiceInfo
										.getFields()) {
									PopupFieldInfo fieldInfo = new PopupFieldInfo();
									fieldInfo.setFieldName(f.getName());
									fieldInfo.setLabel(f.getAlias());
									fieldInfos.put(f.getName(), fieldInfo);
								}
								arcgisPopupInfo.setFieldInfos(fieldInfos);
							}
							// The fetched info goes into the cache even when it is null, so a null
							// entry leads to a new fetch next time.
							layerServiceInfos.put(layerID,
									arcgisPopupInfo.layerServiceInfo);
						}

					} else if (arcgisPopupInfo.layerServiceInfo == null) {
						arcgisPopupInfo.layerServiceInfo = layerServiceInfos
								.get(layerID);
						if (arcgisPopupInfo.layerServiceInfo == null) {
							arcgisPopupInfo.layerServiceInfo = new LayerServiceInfoTask(
									getUrl() + "/" + layerID, credentials)
									.fetchLayerServiceInfo();
							layerServiceInfos.put(layerID,
									arcgisPopupInfo.layerServiceInfo);
						}
					}
				} catch (Exception e) {
					arcgisPopupInfo = null;
					if (callbackHandler != null)
						callbackHandler.onError(e);
					throw e;
				} finally {
					if (callbackHandler != null)
						callbackHandler.onCallback(arcgisPopupInfo);
				}
				return arcgisPopupInfo;
			}
		});
	}


	public Future<ArcGISPopupInfo> fetchPopupInfo(final int layerID,
			final CallbackListener<ArcGISPopupInfo> callbackHandler) {
		// Unlike createPopupInfo, no popup is created here. When none exists, null is passed to
		// the callback and returned.
		return SharedExecutors.fixedPool.submit(new Callable<ArcGISPopupInfo>() {
			@Override
			public ArcGISPopupInfo call() throws Exception {
				ArcGISPopupInfo arcgisPopupInfo = ArcGISTiledMapServiceLayer.super.getPopupInfo(layerID);
				try {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					if (arcgisPopupInfo != null
							&& arcgisPopupInfo.layerServiceInfo == null) {
						arcgisPopupInfo.layerServiceInfo = layerServiceInfos
								.get(layerID);
						if (arcgisPopupInfo.layerServiceInfo == null) {
							arcgisPopupInfo.layerServiceInfo = new LayerServiceInfoTask(
									getUrl() + "/" + layerID, credentials)
									.fetchLayerServiceInfo();
							layerServiceInfos.put(layerID,
									arcgisPopupInfo.layerServiceInfo);
						}
					}

				} catch (Exception e) {
					arcgisPopupInfo = null;
					if (callbackHandler != null)
						callbackHandler.onError(e);
					throw e;
				} finally {
					if (callbackHandler != null)
						callbackHandler.onCallback(arcgisPopupInfo);
				}
				return arcgisPopupInfo;
			}
		});
	}

	/**
	 * Gets the cached LayerServiceInfo for the given layer ID.
	 * 
	 * @param layerID
	 *            the layer ID
	 * @return the cached LayerServiceInfo, or null if none
	 */
	public LayerServiceInfo getLayerServiceInfo(int layerID) {
		// Null when no info is cached for the ID. Nothing is fetched.
		return layerServiceInfos == null ? null : layerServiceInfos.get(layerID);
	}

	/**
	 * Gets the LayerServiceInfo for the given layer ID. It will submit a
	 * request to the server if the local cache is not initialized.
	 * 
	 * @param layerID
	 *            the layer ID
	 * @param callbackHandler
	 *            notified with the result or the error, may be null
	 * @return the pending LayerServiceInfo
	 */
	public Future<LayerServiceInfo> fetchLayerServiceInfo(final int layerID,
			final CallbackListener<LayerServiceInfo> callbackHandler) {
		// Returns the cached info when present. Otherwise it fetches the info and caches it.
		// onError and onCallback behave as in createPopupInfo.
		return SharedExecutors.fixedPool.submit(new Callable<LayerServiceInfo>() {
			@Override
			public LayerServiceInfo call() throws Exception {
				LayerServiceInfo arcgisLayerServiceInfo = null;
				try {
					arcgisLayerServiceInfo = layerServiceInfos.get(layerID);
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();
					if (arcgisLayerServiceInfo == null) {
						arcgisLayerServiceInfo = new LayerServiceInfoTask(
								getUrl() + "/" + layerID, credentials)
								.fetchLayerServiceInfo();
						layerServiceInfos.put(layerID, arcgisLayerServiceInfo);
					}

				} catch (Exception e) {
					arcgisLayerServiceInfo = null;
					if (callbackHandler != null)
						callbackHandler.onError(e);
					throw e;
				} finally {
					if (callbackHandler != null)
						callbackHandler.onCallback(arcgisLayerServiceInfo);
				}
				return arcgisLayerServiceInfo;
			}
		});
	}


	@Override
	protected byte[] getTile(int level, int col, int row) {
		TileParameters arcgisTileInfo = new TileParameters(
				level, col, row);

		TileRequestTask arcgisTileRequestor = new TileRequestTask(
				arcgisTileInfo, getUrl(), credentials);

		// Responses carrying the no-data tile's ETag are intercepted by noDataTileListener instead
		// of being used as tile data.
		arcgisTileRequestor.setResponseListener(noDataTileListener);

		byte[] bitmap = arcgisTileRequestor.fetchTile();

		return bitmap;
	}

	protected void retrieveNoDataTileETag() {
		ResponseListener saveETagListener = new ResponseListener() {
			// save the ETag for the No Data Tile
			@Override
			public boolean onResponseInterception(HttpResponse response) {
				Header[] headers = response.getHeaders("etag");
				if (headers != null && headers.length > 0) {
					noDataTileETag = headers[0].getValue();
				}
				// Returning true on every response intercepts it once the ETag header has been
				// read.
				return true;
			}
		};

		// Level -1 at column 0, row 0 requests the service's no-data tile, whose ETag then
		// identifies blank responses for every later tile.
		TileParameters arcgisTileInfo = new TileParameters(-1, 0, 0);
		TileRequestTask arcgisTileRequestor = new TileRequestTask(arcgisTileInfo, getUrl(),credentials);

		arcgisTileRequestor.setResponseListener(saveETagListener);


		try {
			arcgisTileRequestor.fetchTile();
		} catch (EsriServiceException e) {
			// A null ETag makes noDataTileListener match nothing, so every tile response goes
			// through.
			noDataTileETag = null;
			Log.i("ArcGIS", "No data tile ETag couldn't be retrieved");
		} catch (Exception e) {
			noDataTileETag = null;
			Log.e("ArcGIS", "No data tile ETag couldn't be retrieved", e);
		}

		// Discard the ETag if the no-data tile is fully transparent
		try {
			arcgisTileRequestor.setResponseListener(null);
			byte[] bytes = arcgisTileRequestor.fetchTile();

			Bitmap bitmap = BitmapFactory.decodeStream(
            new ByteArrayInputStream(bytes));
			boolean isBlankTile = true;
			// Any pixel whose alpha byte is nonzero marks the tile as not blank, and the scan
			// stops at the first such pixel. An empty bitmap (zero width or height) counts as
			// blank.
			loop: for (int i = 0; i != bitmap.getWidth(); i++) {
				for (int j = 0; j != bitmap.getHeight(); j++) {
					if ((bitmap.getPixel(i, j) & 0xff000000L) != 0) {
						isBlankTile = false;
						break loop;
					}
				}
			} // for
			bitmap.recycle();

			if (isBlankTile) {
				noDataTileETag = null;
			}
		} catch (Exception e) {
			Log.e("ArcGIS", "No data tile ETag couldn't be retrieved", e);
		}
	}

    public boolean retrieveLegendInfo()
    {
      // Legend info is fetched at most once after a success, and only while the legend is shown. A
      // failed fetch is retried on the next call.
      if ((!this.legendRetrieved) && (isShowLegend())) {
        this.legendRetrieved = ArcGISDynamicMapServiceLayer.queryLegend((MapServiceInfo)this.serviceInfo, this.allLayers, getCredentials());
      }
      return this.legendRetrieved;
    }

	/**
	 * Gets a boolean value indicating whether the map server allows exporting
	 * tiles.
	 * 
	 * @return a boolean value indicating whether the map server allows
	 *         exporting tiles.
	 */
	public boolean isExportTilesAllowed() {
		return this.exportTilesAllowed;
	}
}
