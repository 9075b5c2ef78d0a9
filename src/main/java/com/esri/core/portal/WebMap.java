package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Represents properties and contents of a web map.
 */
public class WebMap {
	PortalItem item;
	BaseMap baseMap;
	List<WebMapLayer> operationalLayers;
	List<Bookmark> bookmarks;
	List<WebMapSubLayer> subLayers;
	List<WebMapQuery> predefinedQueries;
	String version;
	String applicationPropertiesJson;
	MapOptions2 mapOptions;
	private boolean skipTypeCheck;

	/**
	 * Get the basemap of the web map.
	 * 
	 * @return A baseMap instance
	 */
	public BaseMap getBaseMap() {
		return this.baseMap;
	}

	/**
	 * Get Portal item of the web map.
	 * 
	 * @return PortalItem object
	 */
	public PortalItem getInfo() {
		return this.item;
	}

	/**
	 * Get layers of the web map.
	 * 
	 * @return A list of operation layers
	 */
	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public List<WebMapQuery> getPredefinedQueries() {
		return predefinedQueries;
	}

	public String getVersion() {
		return version;
	}

	public String getApplicationPropertiesJson() {
		return applicationPropertiesJson;
	}

	private MapOptions2 getMapOptions() {
		return mapOptions;
	}

	WebMap() {
	}

	/**
	 * Constructor
	 * @param jp
	 * @param item
	 * @throws PortalException
	 * @throws IOException
	 */
	protected WebMap(JsonParser jp, PortalItem item) throws PortalException,
			IOException {
		this.item = item;
		parseJson(jp);
	}

	protected WebMap(PortalItem item) throws PortalException, IOException {
		this(item, false);
	}

	/**
	 * @param item
	 * @param skipTypeCheck true to skip the check that the item is a web map.
	 * @throws PortalException
	 * @throws IOException
	 */
	protected WebMap(PortalItem item, boolean skipTypeCheck)
			throws PortalException, IOException {
		JsonParser jp = null;
		this.item = item;
		try {
			jp = JsonGeneratorUtil.createParser(item.fetchData());
			// This advances the parser onto the root START_OBJECT, which parseJson expects before
			// reading fields.
			jp.nextToken();
			this.skipTypeCheck = skipTypeCheck;
			parseJson(jp);
		} finally {
			if (jp != null) {
				jp.close();
			}
		}
	}

	/**
	 * Constructs a WebMap from an URL.<br>
	 * <br>
	 * The string value of web map URL should be either portal item URL, or URL
	 * embedded in web application URL.<br>
	 * <br>
	 * To use this method, user name and password may need to be passed as
	 * parameters for restricted webmap.
	 * 
	 * @param webMapURL
	 *            URL of portal item or embedded URL.
	 * @param userName
	 *            User name for authentication
	 * @param password
	 *            Password for authentication
	 * @param callback
	 *            A CallbackListener, handled item can be accessed using
	 *            {@link CallbackListener#onCallback(Object) onCallback(Object)}
	 * @see {@link com.esri.core.map.CallbackListener#onCallback(Object)
	 *      onCallback(Object)}
	 */

	public static void newInstance(final URL webMapURL, final String userName,
			final String password, final CallbackListener<WebMap> callback) {
		try {
			SharedExecutors.configuredPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						WebMap wm = null;
						String newUrl = normalizeUrl(webMapURL);
						String token = null;
						PortalItem item;
						UserCredentials userCredential;
						// A token found in the URL takes precedence over the user name and
						// password arguments.
						if (newUrl.contains("token=")) {
							token = extractQueryParam(newUrl, "token=");
						}
						if (token == null) {
							// If either the user name or the password is null or empty, the item
							// is fetched anonymously.
							if (userName == null || userName.equals("")
									|| password == null || password.equals("")) {
								userCredential = null;
							} else {
								userCredential = new UserCredentials();
								userCredential.setUserAccount(userName,
										password);
							}
						} else {
							userCredential = new UserCredentials();
							String referer = extractQueryParam(newUrl,
									"referer=");
							userCredential.setUserToken(token, referer);
						}
						item = fetchItemFromUrl(newUrl, userCredential);
						if (callback != null)
							callback.onCallback(item == null ? wm : new WebMap(
									item));
					} catch (Throwable e) {
						if (callback != null)
							callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Constructs an WebMap from an URL.<br>
	 * <br>
	 * The string value of web map URL should be either portal item URL, or URL
	 * embedded in web application URL.<br>
	 * <br>
	 * To use this method, userCredentials may need to be passed as parameter
	 * for restricted webmap.
	 * 
	 * @param webMapURL
	 *            URL of portal item or embedded URL.
	 * @param credential
	 *            User credentials for restricted web map.
	 * @param callback
	 *            A CallbackListener, handled item can be accessed using
	 *            {@link CallbackListener#onCallback(Object) onCallback(Object)}
	 * @see {@link com.esri.core.map.CallbackListener#onCallback(Object)
	 *      onCallback(Object)}
	 */
	public static void newInstance(final URL webMapURL,
			final UserCredentials credential,
			final CallbackListener<WebMap> callback) {
		try {
			SharedExecutors.configuredPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						WebMap wm = null;
						String newURL = normalizeUrl(webMapURL);
						String token = null;
						PortalItem item;
						if (newURL.contains("token=")) {
							token = extractQueryParam(newURL, "token=");
						}
						if (token != null) {
							String referer = extractQueryParam(newURL,
									"referer=");
							// This mutates the caller's credentials object. If credential is null
							// and the URL carries a token, the NullPointerException is reported
							// through onError.
							credential.setUserToken(token, referer);
						}
						item = fetchItemFromUrl(newURL, credential);
						if (callback != null) {
							callback.onCallback(item == null ? wm : new WebMap(
									item));
						}
					} catch (Throwable e) {
						if (callback != null)
							callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Initializes a new instance of the web map by a portal item ID and portal.
	 * 
	 * @param itemId
	 *            Portal item ID
	 * @param portal
	 *            Portal instance
	 * 
	 * @param callback
	 *            Callback method to handle new created web map in onCallback
	 * @see {@link #newInstance(String, Portal)}
	 */
	public static void newInstance(final String itemId, final Portal portal,
			final CallbackListener<WebMap> callback) {
		try {
			SharedExecutors.configuredPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						PortalItem item = PortalItem.fetchItem(portal, itemId);
						if (callback != null)
							callback.onCallback(item == null ? null : new WebMap(
									item));
					} catch (Throwable e) {
						if (callback != null)
							callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Initializes a new instance of the web map by a portal item ID and portal.
	 * 
	 * @param itemId
	 * @param portal
	 * @return
	 * @throws PortalException
	 * @throws IOException
	 */
	public static WebMap newInstance(String itemId, Portal portal)
			throws PortalException, IOException {
		PortalItem item = PortalItem.fetchItem(portal, itemId);
		return WebMap.newInstance(item);
	}

	/**
	 * 
	 * @param item
	 * @return
	 * @throws PortalException
	 * @throws IOException
	 */
	public static WebMap newInstance(PortalItem item) throws PortalException,
			IOException {
		return item == null ? null : new WebMap(item);
	}

	/**
	 * Initializes a new instance of the web map by a creating new item and
	 * passing the JsonParser and extent.
	 * 
	 * @param jp
	 *            json parser of data of web map.
	 * @param extent
	 *            The initial extent of web map.
	 * @param spatialReference
	 *            The spatial reference of initial extent.
	 * @return
	 * @throws PortalException
	 * @throws IOException
	 */
	public static WebMap newInstance(JsonParser jp, Envelope extent,
			SpatialReference spatialReference) throws PortalException,
			IOException {
		WebMap webmap = null;
		if (jp != null) {
			PortalItem item = new PortalItem(null);
			item.type = PortalItemType.WEBMAP;
			Envelope newExtent = extent;
			// The stored item extent is always in WGS84 (wkid 4326). An extent is reprojected only
			// when its spatial reference is known and not already 4326.
			if (extent != null && spatialReference != null
					&& spatialReference.getID() != 4326) {
				newExtent = (Envelope) GeometryEngine.project(extent,
						spatialReference, SpatialReference.create(4326));
			}
			item.extent = newExtent;
			webmap = new WebMap(jp, item);
		}
		return webmap;
	}

	/**
	 * Initializes a new instance of the web map with the specified BaseMap and
	 * the initial extent.
	 * 
	 * @param baseMap
	 *            BaseMap instance
	 * @param extent
	 *            Initial extent of the web map
	 * @param spatialReference
	 *            The spatial reference of initial extent.
	 */
	public static WebMap newInstance(BaseMap baseMap, Envelope extent,
			SpatialReference spatialReference) {
		if (baseMap == null) {
			return null;
		}
		// This web map gets no portal, operational layers or version. It only holds the basemap
		// and an item whose extent is set.
		WebMap newWebMap = new WebMap();
		newWebMap.baseMap = baseMap;
		Envelope newExtent = extent;
		if (extent != null && !extent.isEmpty() && spatialReference != null
				&& spatialReference.getID() != 4326) {
			newExtent = (Envelope) GeometryEngine.project(extent,
					spatialReference, SpatialReference.create(4326));
		}
		PortalItem newItem = new PortalItem(null);

		newItem.extent = newExtent;

		newWebMap.item = newItem;

		return newWebMap;
	}

	/**
	 * Static method of newInstance(String, Portal);
	 * 
	 * @param itemId
	 *            Portal item ID
	 * @param portal
	 *            Portal instance
	 * @param skipTypeCheck
	 *            Set to be true to skip the check that the item is a web map.
	 * @return WebMap object
	 * @throws PortalException
	 * @throws IOException
	 * @see {@link #newInstance(String, Portal)}
	 */
	protected static WebMap newInstance(String itemId, Portal portal,
			boolean skipTypeCheck) throws PortalException, IOException {
		PortalItem item = PortalItem.fetchItem(portal, itemId);
		return item == null ? null : new WebMap(item, skipTypeCheck);
	}

	static String extractQueryParam(String url, String name) {
		StringTokenizer st = new StringTokenizer(url, "?");
		String param = null;
		// Only a URL with exactly one '?' is searched; with none or several, the result is null.
		if (st.countTokens() == 2) {
			st.nextToken();
			String query = st.nextToken();
			// An encoded "%26" counts as a parameter separator.
			if (query.contains("%26"))
				query = query.replace("%26", "&");

			if (query.contains("&")) {
				StringTokenizer sub = new StringTokenizer(query, "&");
				while (sub.hasMoreTokens()) {
					String pair = sub.nextToken();
					// This is a substring test, not an exact key match. For example, "id=" also
					// matches "webmapid=5", and a later matching pair overwrites an earlier one.
					if (pair.contains(name)) {
						param = pair.substring(pair.indexOf("=") + 1,
								pair.length());
					}
				}
			} else if (query.contains(name))
				param = query.substring(query.indexOf("=") + 1, query.length());
		}

		return param;
	}

	private void parseJson(JsonParser jp) throws PortalException, IOException {
		if (jp == null) {
			return;
		}
		// This is enabled before reading so that non-standard backslash escapes in web map JSON do
		// not stop the parse.
		jp.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);

		// The parser must be positioned on the START_OBJECT of the web map. Parsing stops at the
		// matching END_OBJECT, or early at the first empty property name.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String propertyName = jp.getCurrentName();
			jp.nextToken();
			String key = propertyName;
			if (key == null || key.trim().length() == 0) {
				break;
			} else if ("applicationProperties".equals(key)) {
				// The applicationProperties subtree is consumed whole and kept as raw JSON text.
				applicationPropertiesJson = new ObjectMapper().readTree(jp)
						.toString();

			} else if ("operationalLayers".equals(key)) {
				this.operationalLayers = new ArrayList<WebMapLayer>();
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						this.operationalLayers.add(WebMapLayer.fromJson(jp));
					}
				}
			} else if ("layers".equals(key)) {
				this.subLayers = new ArrayList<WebMapSubLayer>();
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY)
						this.subLayers.add(WebMapSubLayer.fromJson(jp));
				}
			} else if ("baseMap".equals(key)) {
				baseMap = BaseMap.fromJson(jp);
			} else if ("version".equals(key)) {
				version = jp.getText();
			} else if ("tasks".equals(key)) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldName = jp.getCurrentName();
						jp.nextToken();

						if ("queryTasks".equals(fieldName)) {
							this.predefinedQueries = new ArrayList<WebMapQuery>();
							if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									this.predefinedQueries.add(WebMapQuery
											.fromJson(jp));
								}
							}
						} else
							jp.skipChildren();
					}
				}
			} else if ("bookmarks".equals(key)) {
				bookmarks = new ArrayList<Bookmark>();
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						bookmarks.add(Bookmark.fromJson(jp));
					}
				}
			} else if ("mapOptions".equals(key)) {
				mapOptions = new MapOptions2();
				// The mapOptions block is read without checking for START_OBJECT, so it must be a
				// JSON object. Unknown fields are skipped.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					jp.nextToken();
					if ("time".equals(fieldName)) {
						List<Double> time = new ArrayList<Double>();
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								time.add(jp.getDoubleValue());
							}
						}
						// Boxed values are copied into a primitive array. An empty or non-array
						// "time" value gives a zero-length array.
						mapOptions.time = new double[time.size()];
						for (int i = 0; i < time.size(); i++) {
							mapOptions.time[i] = time.get(i);
						}
					} else if ("utcOffset".equals(fieldName)) {
						mapOptions.utcOffset = jp.getDoubleValue();
					} else if ("minScale".equals(fieldName)) {
						mapOptions.minScale = jp.getDoubleValue();
					} else if ("maxScale".equals(fieldName)) {
						mapOptions.maxScale = jp.getDoubleValue();
					} else
						jp.skipChildren();
				}
			} else
				jp.skipChildren();
		}
		// Web maps referenced by operational layers, keyed by item ID
		Map<String, WebMap> webmapMap = new HashMap<String, WebMap>();
		if (operationalLayers != null && item != null && item.portal != null) {
			for (WebMapLayer layer : operationalLayers) {
				// Once this web map itself carries a "layers" list, every operational layer is
				// skipped and nothing is fetched. A layer that already has popup info is skipped
				// as well.
				if (subLayers != null && !subLayers.isEmpty()
						|| layer.popupInfo != null) {
					continue;
				}
				// Each distinct item ID is fetched at most once, because of the containsKey check.
				// A failed fetch is printed and ignored, so that layer is simply left without
				// merged data.
				if ((layer.layers == null || layer.layers.isEmpty())
						&& layer != null && layer.itemId != null
						&& layer.getType() != WebMapLayer.Type.KML
						&& layer.itemId.trim().length() > 0
						&& !webmapMap.containsKey(layer.itemId)) {
					WebMap wm = null;

					try {
						// This nested load parses the referenced item's own JSON, which can in
						// turn fetch further items through this same method. Each load makes
						// blocking portal calls on the current thread.
						wm = WebMap.newInstance(layer.itemId, item.portal, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (wm != null) {
						webmapMap.put(layer.itemId, wm);
					}
				}
			}
		}
		if (webmapMap != null && !webmapMap.isEmpty()) {
			for (WebMapLayer layer : operationalLayers) {
				if (layer.itemId != null && layer.itemId.trim().length() > 0) {
					WebMap webmap = webmapMap.get(layer.itemId);
					if (webmap != null) {
						String url = layer.getUrl();
						if (webmap.subLayers != null && url != null) {
							// A URL that names "/MapServer" with no numeric layer index after it,
							// such as ".../MapServer" or ".../MapServer/", takes the else branch
							// and receives the whole sub-layer list. Any other URL, such as
							// ".../MapServer/3", is matched to the one sub-layer whose ID ends the
							// URL.
							if(!(url.contains("/MapServer") && !(url.matches(".+/MapServer/\\d+.*")))){
								for (WebMapSubLayer sublayer : webmap.subLayers) {
									if (sublayer != null && sublayer.layerId >= 0
											&& url.endsWith("/"
													+ String.valueOf(sublayer.layerId))) {
										// Values already set on the operational layer win, and
										// sub-layer values only fill gaps. Only the first matching
										// sub-layer is used, because of the break below.
										if (sublayer.layerDefinition != null
												&& layer.layerDefinitionOverride == null)
											layer.layerDefinitionOverride = sublayer.layerDefinition;

										if (sublayer.popupInfo != null
												&& layer.popupInfo == null) {
											layer.popupInfo = sublayer.popupInfo;
											if (sublayer.getLayerURL() != null
													&& sublayer.getLayerURL()
															.trim().length() > 0)
												sublayer.getWebMapPopupInfo()
														.setLayerUrl(
																sublayer.getLayerURL());
											else
												sublayer.getWebMapPopupInfo()
														.setLayerUrl(
																layer.getUrl()
																		+ "/"
																		+ sublayer.getLayerId());
										}

										break;
									}
								}
							}else{
								// The list is shared with the referenced web map, not copied, so
								// later edits to these sub-layers show in both.
								layer.layers = webmap.subLayers;
								if (layer.layers != null
									&& layer.layers.size() > 0
									&& layer.popupInfo == null) {
									layer.invisibleLegendLayers = new ArrayList<Integer>();
									for (WebMapSubLayer sublayer : layer.layers) {
	
										if (sublayer.getLayerId() >= 0) {
											if (sublayer.getWebMapPopupInfo() != null) {
												if (sublayer.getLayerURL() != null
														&& sublayer
																.getLayerURL()
																.trim().length() > 0)
	
													sublayer.getWebMapPopupInfo()
															.setLayerUrl(
																	sublayer.getLayerURL());
												else
													sublayer.getWebMapPopupInfo()
															.setLayerUrl(
																	layer.getUrl()
																			+ "/"
																			+ sublayer.getLayerId());
											}
											// A sub-layer with no explicit showLegend inherits the
											// layer's setting. Sub-layers that end up hidden from
											// the legend are collected by ID.
											if (!sublayer.isShowLegendSet())
												sublayer.showLegend = layer.isShowLegend();
	
											if (sublayer.layerId != -1
													&& !sublayer.isShowLegend()) {
												layer.invisibleLegendLayers
														.add(sublayer
																.getLayerId());
											}
	
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// The type check runs only after parsing and after any referenced web maps were fetched,
		// so a non-web-map item still costs a full parse before this exception is thrown. Nested
		// loads pass skipTypeCheck as true, so a referenced item of another type is still
		// accepted.
		if (this.item.getType() != PortalItemType.WEBMAP && !skipTypeCheck) {
			throw new InvalidPortalItemIdException(
					"Given portal item is not a web map");
		}

	}

	static String normalizeUrl(URL url) {
		String newURL = url.toString();
		if (newURL.contains("%3D"))
			newURL = newURL.replace("%3D", "=");
		else if (newURL.contains("%3d"))
			newURL = newURL.replace("%3d", "=");
		// Each replacement is an either/or: a URL mixing "%3F" and "%3f" gets only the upper-case
		// form replaced, and the same holds for "%3D" and "%3d" above.
		if (newURL.contains("%3F"))
			newURL = newURL.replace("%3F", "?");
		else if (newURL.contains("%3f"))
			newURL = newURL.replace("%3f", "?");
		return newURL;
	}

	static PortalItem fetchItemFromUrl(String webmapURL,
			UserCredentials credential) throws JsonParseException {
		String itemId = null;
		String itemIdText = "/home";
		if (webmapURL.contains("?id=")) {
			itemId = extractQueryParam(webmapURL, "id=");
		} else if (webmapURL.contains("?webmap=")) {
			itemId = extractQueryParam(webmapURL, "webmap=");
		} else if (webmapURL.contains("?services=")) {
			itemId = extractQueryParam(webmapURL, "services=");
		}

		else if (webmapURL.contains("/sharing/content/items/")) {
			itemIdText = "/sharing";
			int index = webmapURL.indexOf("/sharing/content/items/");
			itemId = webmapURL.substring(index
					+ "/sharing/content/items/".length());
			if (itemId != null && itemId.contains("?"))
				itemId = itemId.substring(0, itemId.indexOf("?"));
		} else if (webmapURL.contains("/sharing/rest/content/items/")) {
			itemIdText = "/sharing";
			int index = webmapURL.indexOf("/sharing/rest/content/items/");
			itemId = webmapURL.substring(index
					+ "/sharing/rest/content/items/".length());
			if (itemId != null && itemId.contains("?"))
				itemId = itemId.substring(0, itemId.indexOf("?"));
		}
		// For query-style URLs, everything before the last "/home" is taken as the portal root,
		// and for item paths everything before the last "/sharing". If that text is absent,
		// lastIndexOf returns -1 and substring throws.
		String portalURL = webmapURL.substring(0,
				webmapURL.lastIndexOf(itemIdText));
		Portal portal = new Portal(portalURL, credential);
		return PortalItem.fetchItem(portal, itemId);
	}

	/**
	 * 
	 * @return user credentials of webmap.
	 */
	public UserCredentials getCredentials() {
		return item == null || item.portal == null ? null : item.portal
				.getCredentials();
	}

	/**
	 * 
	 * @return extent of webmap, in WGS84 spatial reference.
	 */
	public Envelope getInitExtent() {
		return item == null ? null : item.getExtent();
	}

	private final class MapOptions2 {
		double[] time;
		double utcOffset;
		double minScale;
		double maxScale;

		/**
		 * 
		 * @return default temporal extent of application.
		 */
		public final double[] getTime() {
			return time;
		}

		/**
		 * 
		 * @return desired UTC offset from GMT.
		 */
		public final double getUtcOffset() {
			return utcOffset;
		}

		/**
		 * 
		 * @return minimum scale value for application.
		 */
		private double getMinScale() {
			return minScale;
		}

		/**
		 * 
		 * @return maximum scale value for application.
		 */
		private double getMaxScale() {
			return maxScale;
		}
	}
}
