/*
 * Loads a KML document from a URL and shows it as a group of sublayers: one hidden feature layer
 * each for points, lines and polygons, one image layer per ground overlay, and one child KMLLayer
 * per network link. The loader reports each piece through LayerCallback, and loadKml then applies
 * folder visibility and shows the feature layers. loadState counts two events, the layer being
 * loaded and the map spatial reference being ready; only when both have happened are
 * view-dependent network links added and a child's interval refresh timer started. doRefresh and
 * initLayer share the refreshing flag, so only one of them reloads at a time.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.loader.kml.KmlDocument;
import com.esri.core.internal.loader.kml.KmlLoadParameters;
import com.esri.core.internal.loader.kml.KmlLoader;
import com.esri.core.internal.value.FolderInfo;
import com.esri.core.internal.value.GroundOverlayInfo;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.NetworkLinkInfo;
import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class KMLLayer extends GroupLayer {
	KmlDocument rootInfo = null;
	AtomicBoolean initialized = new AtomicBoolean(false);
	NetworkLinkInfo networkLink = null;
	/**
	 * Network links whose URL needs the current map view; they wait here until
	 * addNetworkLinkLayers can build that URL.
	 */
	List<NetworkLinkInfo> pendingNetworkLinks = new ArrayList<NetworkLinkInfo>();
	/**
	 * Children created for links without a view format; findLayerFor searches this list by link
	 * id.
	 */
	List<KMLLayer> networkLinkLayers = new ArrayList<KMLLayer>();
	List<ImageLayer> groundOverlays = null;
	Timer refreshTimer;
	String viewFormat;
	int viewBoundScale;
	KMLLayer parentLayer = null;
	ArcGISFeatureLayer pointLayer;
	ArcGISFeatureLayer lineLayer;
	ArcGISFeatureLayer polygonLayer;
	/**
	 * 0 means neither the load nor the spatial reference is ready, 1 means one of them is, and 2
	 * means both are; createMainHandler moves it forward.
	 */
	final AtomicInteger loadState = new AtomicInteger(0);
	/**
	 * Set while initLayer or doRefresh is reloading, so a timer refresh arriving meanwhile is
	 * skipped rather than run twice.
	 */
	final AtomicBoolean refreshing = new AtomicBoolean(false);
	/**
	 * Ensures createMainHandler starts the refresh timer only on its first pass through state 2.
	 */
	boolean scheduled = false;

	/**
	 * Creates a new KML layer using a URL. Default
	 * spatial reference is WGS84, or 4326
	 * 
	 * @param url
	 *            - url of a KML document
	 */
	public KMLLayer(String url) {
		this(url, SpatialReference.create(4326));
	}

	/**
	 * Creates a new KML layer using a URL and spatial reference. Default
	 * spatial reference is WGS84, or 4326
	 * 
	 * @param url
	 *            - url of a KML document
	 * @param sr
	 *            - spatial reference
	 */
	public KMLLayer(String url, SpatialReference sr) {
		this(url, sr, null, true);
	}

	public KMLLayer(String url, SpatialReference sr, boolean initAsync) {
		this(url, sr, null, initAsync);
	}

	/**
	 * Used for child layers built from a network link; the link supplies the name and refresh
	 * settings. With initAsync false nothing is loaded until initLayer is called.
	 */
	KMLLayer(String url, SpatialReference sr, NetworkLinkInfo networkLink,
			boolean initAsync) {
		super(false);

		setUrl(url);
		setDefaultSpatialReference(sr);
		this.networkLink = networkLink;
		if (networkLink != null)
			setName(networkLink.getName());

		if (initAsync) {
			try {
				getServiceExecutor().submit(new Runnable() {

					@Override
					public void run() {
						initLayer();

					}

				});
			} catch (RejectedExecutionException e) {
				// If the executor rejects the task, the layer is never loaded and its status is
				// not changed.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void updateSpatialReferenceStatus(int wkid) {
		super.updateSpatialReferenceStatus(wkid);
		// A positive wkid counts as the spatial-reference-ready event for loadState.
		if (wkid > 0)
			createMainHandler();
	}

	void createMainHandler() {
		// Whichever of the two events arrives second takes the state from 1 to 2 and does the
		// view-dependent work; the first one only takes it from 0 to 1.
		if (loadState.get() == 2 || loadState.compareAndSet(1, 2)) {
			addNetworkLinkLayers();
			if (!scheduled) {
				updateRefreshTimer();
				scheduled = true;
			}
		} else
			loadState.compareAndSet(0, 1);
	}

	/**
	 * Refreshes the KML layer by reloading Links.
	 */
	public void refresh() {
		// A rejected submission is ignored, so refresh does nothing.
		try {
			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {
					doRefresh();

				}

			});
		} catch (RejectedExecutionException e) {

		}
	}

	void doRefresh() {
		// Runs only after both load events and when no other reload is running; otherwise the call
		// is dropped.
		if (loadState.get() == 2 && refreshing.compareAndSet(false, true)) {
			pointLayer = null;
			lineLayer = null;
			polygonLayer = null;
			groundOverlays = null;
			// Fresh lists are needed because LayerCallback refills them as loadKml runs again.
			networkLinkLayers = new ArrayList<KMLLayer>();
			pendingNetworkLinks = new ArrayList<NetworkLinkInfo>();
			super.removeAll();
			if (networkLink != null && networkLink.getViewFormat() != null) {
				// if refresh view format is available, use it
				setUrl(buildNetworkLinkUrl(networkLink));
			}
			try {
				loadKml();
			} catch (Exception e) {
				Log.e("ArcGIS", "KML layer fails to refresh" + e);
			}
			refreshing.set(false);
		}
	}

	protected void initLayer() {
		// Blocks doRefresh during the first load, since doRefresh checks this flag before
		// reloading.
		refreshing.set(true);
		try {
			super.removeAll();
			loadKml();
			this.changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			// Setting 1 and then calling createMainHandler moves the state to 2 here, unless
			// another thread changed it in between.
			loadState.set(1);
			createMainHandler();
		} catch (Exception e) {
			// Resets the state so a later spatial-reference event cannot move it to 2 for a layer
			// that failed to load.
			loadState.set(0);
			Log.e("ArcGIS", "KML layer fails to initialize" + e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
		}
		refreshing.set(false);
	}

	void loadKml() throws IOException {
		KmlLoadParameters requestParams = new KmlLoadParameters(getUrl(), null,
				getDefaultSpatialReference());
		KmlLoader loader = new KmlLoader(requestParams,
				new LayerCallback());

		rootInfo = loader.load();
		// Must be set before applyInitialVisibility, because applyVisibility returns at once while
		// isInitialized is false.
		initialized.set(true);

		if (rootInfo.getFolders() != null && rootInfo.getFolders().size() > 0
				&& this.serviceInfo != null) {
			// serviceInfo is treated as a list of folder ids to show; each folder not in it is
			// hidden.
			List serviceInfo = (List) this.serviceInfo;
			// apply folder visibility from service.
			for (FolderInfo folderInfo : rootInfo.getFolders()) {
				if (serviceInfo.contains(folderInfo.getId()))
					folderInfo.setVisibility(true);
				else
					folderInfo.setVisibility(false);
			}
		}
		applyInitialVisibility();

		// The callback added these layers hidden; they are shown only after per-graphic visibility
		// has been set.
		if (pointLayer != null)
			pointLayer.setVisible(true);
		if (lineLayer != null)
			lineLayer.setVisible(true);
		if (polygonLayer != null)
			polygonLayer.setVisible(true);

		createMainHandler();
	}

	private void addNetworkLinkLayers() {
		if (pendingNetworkLinks == null || pendingNetworkLinks.size() <= 0)
			return;
		try {
			// Check if the spatial reference is ready
			if ((this.getSpatialReference().getLatestID() == this
					.getDefaultSpatialReference().getLatestID())) {
				for (NetworkLinkInfo networkLink : pendingNetworkLinks) {
					String linkUrl = buildNetworkLinkUrl(networkLink);
					if (linkUrl != null)
						this.addLayer(new KMLLayer(linkUrl,
								getDefaultSpatialReference(), networkLink, true));
				}
				pendingNetworkLinks.clear();
			}
		} catch (Exception e) {
			Log.e("ArcGIS", "Network link fails to initialize", e);
		}
	}

	private String buildNetworkLinkUrl(NetworkLinkInfo networkLink) {
		String linkUrl = networkLink.getHref();

		String query = null;
		// Placeholders are filled in only when the link has both an href and a non-empty view
		// format.
		if (networkLink.getHref() != null && networkLink.getViewFormat() != null
				&& networkLink.getViewFormat().length() > 0) {
			String viewFormat = networkLink.getViewFormat();
			int scale = networkLink.getViewBoundScale();

			Polygon polygon = this.getExtent();
			Envelope env = new Envelope();
			polygon.queryEnvelope(env);
			Envelope wgs84Env = env;
			// Bounding-box and look-at values are sent in WGS84 (4326), while the range comes from
			// the Web Mercator (3857) size in metres.
			if (this.getSpatialReference().getLatestID() != 4326)
				wgs84Env = (Envelope) GeometryEngine.project(env,
						this.getSpatialReference(),
						SpatialReference.create(4326));
			Point lookAt = wgs84Env.getCenter();
			Envelope wmEnv = env;
			if (this.getSpatialReference().getLatestID() != 3857)
				wmEnv = (Envelope) GeometryEngine.project(env,
						this.getSpatialReference(),
						SpatialReference.create(3857));

			double range = Math.max(wmEnv.getWidth(), wmEnv.getHeight());
			// A scale of -1 leaves the box as it is. Otherwise each side grows so that width and
			// height are multiplied by scale; for example a box from -10 to 10 by -5 to 5 with
			// scale 2 grows by 10 and 5 and becomes -20 to 20 by -10 to 10.
			if (scale != -1) {
				wgs84Env.inflate((wgs84Env.getWidth() * scale - wgs84Env
						.getWidth()) / 2,
						(wgs84Env.getHeight() * scale - wgs84Env.getHeight())
								/ 2);
			}

			// Box edges beyond the valid range are written as the limit itself (-180, 180, -90,
			// 90); tilt, heading, altitudes and terrain are fixed at 0 and both fields of view at
			// 60.
			query = viewFormat

			.replace(
					"[bboxWest]",
					wgs84Env.getXMin() < -180 ? "-180" : Double
							.toString(wgs84Env.getXMin()))
					.replace(
							"[bboxEast]",
							wgs84Env.getXMax() > 180 ? "180" : Double
									.toString(wgs84Env.getXMax()))
					.replace(
							"[bboxSouth]",
							wgs84Env.getYMin() < -90 ? "-90" : Double
									.toString(wgs84Env.getYMin()))
					.replace(
							"[bboxNorth]",
							wgs84Env.getYMax() > 90 ? "90" : Double
									.toString(wgs84Env.getYMax()))
					.replace("[lookatLon]", Double.toString(lookAt.getX()))
					.replace("[lookatLat]", Double.toString(lookAt.getY()))
					.replace("[lookatRange]", Double.toString(range))
					.replace("[lookatTilt]", "0")
					.replace("[lookatHeading]", "0")
					.replace("[lookatTerrainLon]", Double.toString(lookAt.getX()))
					.replace("[lookatTerrainLat]", Double.toString(lookAt.getY()))
					.replace("[lookatTerrainAlt]", "0")
					.replace("[cameraLon]", Double.toString(lookAt.getX()))
					.replace("[cameraLat]", Double.toString(lookAt.getY()))
					.replace("[cameraAlt]", Double.toString(range))
					.replace("[horizFov]", "60")
					.replace("[vertFov]", "60")
					.replace("[horizPixels]", Integer.toString(this.getWidth()))
					.replace("[vertPixels]", Integer.toString(this.getHeight()))
					.replace("[terrainEnabled]", "0");
		}

		String kmlQuery = null;
		if (networkLink.getHttpQuery() != null) {
			kmlQuery = networkLink.getHttpQuery()

			.replace("[clientVersion]", "3.0").replace("[kmlVersion]", "2.3")
					.replace("[clientName]", "ArcGIS_for_Android")
					.replace("[language]", "en-us");
		}
		StringBuilder refreshUrl = new StringBuilder();

		refreshUrl.append(linkUrl == null ? "" : linkUrl);
		if (query != null) {
			refreshUrl.append("?");
			refreshUrl.append(query);
		}
		if (kmlQuery != null) {
			// The query string comes first after "?"; the httpQuery part is then joined with "&",
			// or with "?" if nothing has added one yet. For example href "h" with query "a=1" and
			// kmlQuery "b=2" gives "h?a=1&b=2".
			refreshUrl.append(refreshUrl.indexOf("?") < 0 ? "?" : "&");
			refreshUrl.append(kmlQuery);
		}

		return refreshUrl.toString();
	}

	/**
	 * Returns a KMLLayer for a network link, an ImageLayer for a ground overlay or a FolderInfo
	 * for a folder; callers cast the result by feature type, and null means no match.
	 */
	Object findLayerFor(KMLFeatureInfo feature) {
		if (feature == null)
			return null;

		int id = feature.getId();
		switch (feature.getType()) {
		case NETWORK_LINK:
			if (networkLinkLayers != null)
				for (KMLLayer l : networkLinkLayers) {
					if (l.networkLink != null && l.networkLink.getId() == id)
						return l;
				}
			break;
		case GROUND_OVERLAY:
			if (groundOverlays != null)
				for (ImageLayer l : groundOverlays) {
					TileImageInfo[] imgs = l.getImages();
					if (imgs != null && imgs.length > 0) {
						// Each overlay layer holds one KmlLayerItem whose layer id is the
						// overlay's feature id, so the first image identifies the layer.
						KmlLayerItem item = (KmlLayerItem) imgs[0];
						if (item.getLayerId() == feature.getId()) {
							return l;
						}
					}
				}
			break;
		case FOLDER:
			List<FolderInfo> folders = rootInfo.getFolders();
			if (folders != null)
				for (FolderInfo folder : folders) {
					if (folder.getId() == id) {
						return folder;
					}
				}
			break;
		default:
			break;
		}
		return null;
	}

	FolderInfo[] getTopLevelInfos() {
		List<FolderInfo> top = rootInfo.getFolders();
		return top == null ? null : top.toArray(new FolderInfo[0]);
	}

	/**
	 * Only the first top-level folder is applied; its subfolders are reached through
	 * applyVisibility's recursion.
	 */
	void applyInitialVisibility() {
		FolderInfo[] folders = getTopLevelInfos();
		if (folders != null && folders.length > 0) {
			FolderInfo folder = folders[0];
			applyVisibility(folder, folder.isVisibility());
		}
	}

	/**
	 * Walks a folder's features and sets each one's visibility. A subfolder is shown only if both
	 * its parent's flag and its own are true, and network links and overlays are ANDed with their
	 * current visibility, so this pass can hide them but never show them.
	 */
	private void applyVisibility(FolderInfo info, boolean visibility) {
		if (!isInitialized() || info == null || info.getFeatureInfos() == null)
			return;
		Map<Integer, Integer> pointIndices = rootInfo.getGraphicIndices()
				.get(Geometry.Type.POINT);
		Map<Integer, Integer> lineIndices = rootInfo.getGraphicIndices().get(
				Geometry.Type.POLYLINE);
		Map<Integer, Integer> polygonIndices = rootInfo.getGraphicIndices().get(
				Geometry.Type.POLYGON);
		for (KMLFeatureInfo featureInfo : info.getFeatureInfos()) {
			switch (featureInfo.getType()) {
			case FOLDER:
				FolderInfo folder = null;
				if (rootInfo.getFolders() != null)
					for (FolderInfo fInfo : rootInfo.getFolders()) {
						if (fInfo.getId() == featureInfo.getId()) {
							folder = fInfo;
							break;
						}
					}
				if (folder != null) {
					applyVisibility(folder,
							visibility && folder.isVisibility());
				}
				break;
			case NETWORK_LINK:
				KMLLayer networkLinkLayer = (KMLLayer) findLayerFor(featureInfo);
				if (networkLinkLayer != null) {
					networkLinkLayer.setVisible(visibility
							&& networkLinkLayer.isVisible());
				}
				break;
			case GROUND_OVERLAY:
				ImageLayer overlay = (ImageLayer) findLayerFor(featureInfo);
				if (overlay != null) {
					overlay.setVisible(visibility && overlay.isVisible());
				}
				break;
			case POINT:
				// The index maps give each feature id a graphic position in the matching feature
				// layer; -1 means no graphic exists for that feature.
				int index = pointIndices.get(featureInfo.getId());
				if (index != -1)
					pointLayer.setGraphicVisible(index, visibility);
				break;
			case LINE:

				index = lineIndices.get(featureInfo.getId());
				if (index != -1) {
					lineLayer.setGraphicVisible(index, visibility);
				}
				break;
			case POLYGON:

				index = polygonIndices.get(featureInfo.getId());
				if (index != -1) {
					polygonLayer.setGraphicVisible(index, visibility);
				}
				break;
			}
		}
	}

	/**
	 * Image entry that also carries the KML id of its ground overlay, for findLayerFor.
	 */
	static class KmlLayerItem extends TileImageInfo {
		int layerId;

		public KmlLayerItem(String uri, Envelope envelope, SpatialReference r,
				int layerId) {
			super(uri, envelope, r);
			this.layerId = layerId;
		}

		int getLayerId() {
			return layerId;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		String label;
	}

	/**
	 * Receives each loaded part from KmlLoader during loader.load(), so these additions run inside
	 * loadKml.
	 */
	class LayerCallback implements CallbackListener<Object> {

		@Override
		public void onCallback(Object response) {
			if (response instanceof ArcGISFeatureLayer) {
				ArcGISFeatureLayer layer = (ArcGISFeatureLayer) response;
				// Added hidden; loadKml shows it after applying folder visibility.
				layer.setVisible(false);
				addLayer(layer);
				if (layer.getGeometryType() == Geometry.Type.POINT)
					pointLayer = layer;
				else if (layer.getGeometryType() == Geometry.Type.POLYLINE)
					lineLayer = layer;
				else if (layer.getGeometryType() == Geometry.Type.POLYGON)
					polygonLayer = layer;
				else {
					// Only point, polyline and polygon feature layers are expected; any other type
					// stops the load with this exception.
					throw new RuntimeException(
							"No Geometry type is defined for the feature layer");
				}
			} else if (response instanceof NetworkLinkInfo) {
				NetworkLinkInfo networkLink = (NetworkLinkInfo) response;
				String kmlUrl = networkLink.getHref();

				// A link without a view format is loaded at once; one with a view format is
				// deferred until the extent is known.
				if (networkLink.getViewFormat() == null) {
					KMLLayer kmlLayer = new KMLLayer(kmlUrl,
							getDefaultSpatialReference(), networkLink, true);
					kmlLayer.parentLayer = KMLLayer.this;
					addLayer(kmlLayer);
					networkLinkLayers.add(kmlLayer);
				} else
					pendingNetworkLinks.add(networkLink);
			} else if (response instanceof GroundOverlayInfo) {
				GroundOverlayInfo groundOverlay = (GroundOverlayInfo) response;
				KmlLayerItem item = new KmlLayerItem(groundOverlay.getHref(),
						groundOverlay.getExtent(),
						groundOverlay.getSpatialReference(),
						groundOverlay.getId());
				item.setLabel(groundOverlay.getSnippet());
				item.setLabel(groundOverlay.getName());

				if (groundOverlays == null)
					groundOverlays = new ArrayList<ImageLayer>();
				// One ImageLayer per overlay; its visibility comes from the overlay's own flag.
				ImageLayer layer = new ImageLayer();
				addLayer(layer);
				groundOverlays.add(layer);
				layer.setVisible(groundOverlay.isVisibility());
				layer.addImage(item);

			}
		}

		@Override
		public void onError(Throwable e) {

		}
	};

	@Override
	public boolean isInitialized() {
		return initialized.get();
	}

	private void updateRefreshTimer() {
		// Only child layers built from a network link refresh on a timer.
		if (networkLink == null)
			return;

		if (isVisible()) {
			if (loadState.get() == 2) {
				String timeLine = networkLink.getRefreshMode();
				int refreshInterval = networkLink.getRefreshInterval();
				viewFormat = networkLink.getViewRefreshMode();
				viewBoundScale = networkLink.getViewRefreshTime();

				if (timeLine != null
						&& (timeLine.toLowerCase().indexOf("oninterval") != -1)
						&& refreshInterval > 0) {
					if (refreshTimer != null) {
						refreshTimer.cancel();
					}

					// Any earlier timer is cancelled first so only one runs. The interval is in
					// seconds, so 30 gives a first run and then a period of 30000 ms; each tick
					// calls doRefresh on the timer thread.
					refreshTimer = new Timer(false);
					refreshTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							doRefresh();
						}
					}, refreshInterval * 1000, refreshInterval * 1000);
				}
			}
		} else if (refreshTimer != null) {
			// Hiding the layer stops its refreshes; showing it again schedules a new timer if the
			// state is 2.
			refreshTimer.cancel();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		updateRefreshTimer();
	}

	@Override
	public void recycle() {
		super.recycle();
		// Cancels the timer so doRefresh stops running after the layer is recycled.
		if (refreshTimer != null)
			refreshTimer.cancel();
	}
}
