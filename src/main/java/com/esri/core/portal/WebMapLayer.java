package com.esri.core.portal;

import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.UrlUtil;
import com.esri.core.internal.tasks.ags.ServerInfoTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.value.PortalInfo2;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A layer of a web map.
 */
public class WebMapLayer {

	/**
	 * Cache of server info by info URL; the eldest entry is dropped once more
	 * than five are held.
	 */

	final static Map<String, PortalInfo2> layerCache = new LinkedHashMap<String, PortalInfo2>() {
				private static final long serialVersionUID = 1L;
				private final static int maxEntries = 5;

				@Override
				protected final boolean removeEldestEntry(
						Map.Entry<String, PortalInfo2> eldest) {
					// Returning true once the size passes five evicts the eldest entry, so the
					// cache holds at most five server infos; the order is insertion order, not
					// access order.
					return size() > maxEntries;
				};
			};

	/**
	 * Parsed from the integer "mode" field: 0 is SNAPSHOT, 1 is ONDEMAND and any other value is
	 * SELECTION.
	 */
	public static enum Mode {
		SNAPSHOT, ONDEMAND, SELECTION
	};

	/**
	 * Parsed from the "type" text field; an unrecognized or absent type leaves ARCGIS.
	 */
	public static enum Type {
		ARCGIS, OPEN_STREET_MAP, BING_MAPS_AERIAL, BING_MAPS_ROAD, BING_MAPS_AERIAL_WITH_LABELS, CSV, WMS, KML, FEATURE_COLLECTION, WMTS
	};

	String title;
	String url;
	boolean visible = true;
	float opacity = 1.0f;
	String layerDefinitionOverride;
	String capabilitiesOverride;
	String layerId;
	boolean reference;
	String itemId;
	String copyright;
	String format;
	Type type = Type.ARCGIS;
	Mode mode = Mode.ONDEMAND;

	// for WMS layer
	String wmsVersion;
	String mapUrl;
	List<Integer> visibleLayers;
	List<String> wmsVisibleLayers;
	List<SpatialReference> spatialRefs;
	Envelope extent;
	List<Integer> bandIds;

	// for WMTS layer
	String wmtsTemplateUrl;
	String wmtsLayerId;
	String wmtsTileMatrixSetId;
	TileInfo tileInfo;

	// for CSV layer
	String locationType;
	String latitudeFieldName;
	String longitudeFieldName;
	String columnDelimiter;

	FeatureCollection featureCollection = null;
	// for scale dependent layer
	double minScale = Double.NaN;
	double maxScale = Double.NaN;

	String portalUrl;

	String serviceInfo;
	boolean serviceInfoFetched;

	// Display levels
	List<Integer> displayLevels;

	List<Integer> invisibleLegendLayers;

	// Rendering rule
	RasterFunction renderingRule;
	MosaicRule mosaicRule;
	ImageServiceParameters.IMAGE_FORMAT imageFormat;
	/**
	 * -1 means the "compressionQuality" field was absent.
	 */
	int imageCompressionQuality = -1;
	ImageServiceParameters.RSP imageInterpolation;
	String imageNoDataPixelValue;
	ImageServiceParameters.NoDataInterpretation imageNoDataInterpretation;

	public boolean mIsBaseLayer;

	protected WebMapLayer() {
		// Service info is fetched lazily by isFederated and then kept, even when the fetch
		// returned null.
		serviceInfo = null;
		serviceInfoFetched = false;
		disablePopup = false;
	}

	protected WebMapLayer(String title, String url) {
		serviceInfo = null;
		serviceInfoFetched = false;
		disablePopup = false;
		this.title = title;
		this.url = url;
	}

	/**
	 * Gets the URL for a layer.
	 * 
	 * @return The URL.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Retrieves the identifier of the layer.
	 * 
	 * @return The identifier of the layer.
	 */
	public String getID() {
		return this.layerId;
	}

	/**
	 * Specifies whether the layer is visible.
	 * 
	 * @return True if the layer is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Gets any layer definition overrides that were set.
	 * 
	 * @return The layer definition.
	 */
	public String getLayerDefinitionOverride() {
		return layerDefinitionOverride;
	}

	/**
	 * Gets any capabilities overrides that were set.
	 * 
	 * @return The capabilities overrides.
	 */
	public String getCapabilitiesOverride() {
		return capabilitiesOverride;
	}

	/**
	 * Gets the opacity of the layer, where a value of zero is completely
	 * transparent and a value of one is completely solid.
	 * 
	 * @return The opacity of the layer.
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * Gets the location type. This property only applies to csv type of layer.
	 * It informs about the type of location fields in csv layer. A value of
	 * coordinates indicates that there are columns with X and Y coordinates. A
	 * value of address indicates that there are columns with addresses.
	 * 
	 * @return the locationType
	 */
	public String getLocationType() {
		return locationType;
	}

	/**
	 * Gets the longitude field name. This property only applies to csv type of
	 * layer. It contains the name of the longitude field (for longitudes in
	 * coordinates).
	 * 
	 * @return the longitudeFieldName
	 */
	public String getLongitudeFieldName() {
		return longitudeFieldName;
	}

	/**
	 * Returns the popup info of the layer, or null if popups are disabled.
	 * 
	 * @return WebMapPopupInfo.
	 */
	public WebMapPopupInfo getWebMapPopupInfo() {
		if (disablePopup)
			return null;
		return popupInfo;
	}

	/**
	 * Gets the latitude field name. This property only applies to csv type of
	 * layer. it contains the name of the latitude field (for latitudes in
	 * coordinates).
	 * 
	 * @return the latitudeFieldName
	 */
	public String getLatitudeFieldName() {
		return latitudeFieldName;
	}

	/**
	 * Gets the column delimiter. This property only applies to csv type of
	 * layer. It specifies the delimiter character used in csv file.
	 * 
	 * @return the columnDelimiter
	 */
	public String getColumnDelimiter() {
		return columnDelimiter;
	}

	/**
	 * Gets the spatial references of a tiled layer.
	 * 
	 * @return List of Spatial references.
	 */
	public List<SpatialReference> getSpatialRefs() {
		return spatialRefs;
	}

	/**
	 * Gets the extent of a layer.
	 * 
	 * @return The extent of the layer.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Gets the copyright related to a layer.
	 * 
	 * @return The copyright value.
	 */
	public String getCopyright() {
		return copyright;
	}

	/**
	 * Gets the image format of the layer.
	 * 
	 * @return Image format.
	 * 
	 * @deprecated (Replaced by {@link #getImageFormat()})
	 */
	@Deprecated
	public String getFormat() {
		return format;
	}

	/**
	 * Gets the TileInfo helper class of the layer.
	 * 
	 * @return The TileInfo.
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/*************************************************************************
	 * WMS only.
	 *************************************************/

	/**
	 * Gets the WMS version. Can default to null if not set.
	 * 
	 * @return WMS version.
	 */
	public String getWmsVersion() {
		return wmsVersion;
	}

	/**
	 * Base url for WMS service.
	 * 
	 * @return map URL.
	 */
	public String getMapUrl() {
		return mapUrl;
	}

	/**
	 * List of all layers which when combined make up a WMS layer.
	 * 
	 * @return WMS layers.
	 */
	public List<String> getWmsVisibleLayers() {
		return wmsVisibleLayers;
	}

	/*************************************************************************
	 * WMS section ends.
	 ***************************************************/

	public String getTitle() {
		// When the title is not set, derive it from the service path of the
		// url.
		try {
			if (title == null) {
				// Takes the part after the first "services/" and turns slashes into underscores,
				// e.g. ".../rest/services/Demo/Map/MapServer" gives "Demo_Map_MapServer". The
				// result is stored, so it is computed only once.
				title = url.split("services/")[1].replace("/", "_");
			}
		} catch (Exception e) {
			// With no "services/" in the url the index lookup throws and the raw url is returned
			// instead; a null url also throws here and returns null.
			return url;
		}
		return title;
	}

	/**
	 * Gets the sublayers of the layer.
	 * 
	 * @return List of sublayers.
	 */
	public List<WebMapSubLayer> getLayers() {
		return layers;
	}

	/**
	 * Gets the portal item ID of the layer.
	 * 
	 * @return Item ID.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Specifies whether the layer is a reference layer.
	 * 
	 * @return Reference.
	 */
	public boolean isReference() {
		return reference;
	}

	/**
	 * Gets the IDs of the map service sublayers that should be shown in the web
	 * map.
	 * 
	 * @return The IDs of the map service sublayers.
	 */
	public int[] getVisibleLayers() {
		// Never returns null: an absent or empty list gives an empty array.
		int[] temp;
		if (visibleLayers == null || visibleLayers.size() == 0) {
			temp = new int[0];
		} else {
			temp = new int[visibleLayers.size()];
			int i = 0;
			for (Integer layerID : visibleLayers) {
				temp[i++] = layerID.intValue();
			}
		}
		return temp;
	}

	public int[] getInvisibleLegendLayers() {
		int[] temp;
		if (invisibleLegendLayers == null || invisibleLegendLayers.size() == 0) {
			temp = new int[0];
		} else {
			temp = new int[invisibleLegendLayers.size()];
			int i = 0;
			for (Integer layerID : invisibleLegendLayers) {
				temp[i++] = layerID.intValue();
			}
		}
		return temp;
	}

	/**
	 * Gets the display levels of the layer.
	 * 
	 * @return The display levels.
	 */
	public int[] getDisplayLevels() {
		int[] temp;
		if (displayLevels == null || displayLevels.size() == 0) {
			temp = new int[0];
		} else {
			temp = new int[displayLevels.size()];
			int i = 0;
			for (Integer layerID : displayLevels) {
				temp[i++] = layerID.intValue();
			}
		}
		return temp;
	}

	/**
	 * Gets the band IDs of the layer.
	 * 
	 * @return The band IDs of the layer.
	 */
	public int[] getBandIds() {
		if (bandIds == null) {
			return null;
		} else {
			// Unlike the other array getters, an absent list gives null here, not an empty array;
			// an empty list still gives an empty array.
			Integer[] temp = bandIds.toArray(new Integer[0]);
			int intBandIds[] = new int[temp.length];
			for (int i = 0; i < temp.length; i++) {
				intBandIds[i] = temp[i];
			}
			return intBandIds;
		}

	}

	/**
	 * Gets the mode of the layer: snapshot, on demand or selection.
	 * 
	 * @return mode.
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 * Gets the type of the layer.
	 * 
	 * @return The type of the layer.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Gets the feature collection of the layer.
	 * 
	 * @return featureCollection.
	 */
	public FeatureCollection getFeatureCollection() {
		return featureCollection;
	}

	/**
	 * Mininum scale at which a scale dependent layer is visible.
	 * 
	 * @return Min scale.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Maximum scale at which a scale dependent layer is visible.
	 * 
	 * @return Max scale.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	ArrayList<String> layerDefinitions = new ArrayList<String>();

	/**
	 * Applies layer definitions to individual layers in a map service.
	 * 
	 * @return List of layer definitions.
	 */
	public ArrayList<String> getLayerDefinitions() {
		return layerDefinitions;
	}

	WebMapPopupInfo popupInfo = null;
	List<WebMapSubLayer> layers = null;
	boolean showLegend = true;

	/**
	 * Gets the Boolean value that indicates if the layers in the map service
	 * are listed in the legend.
	 * 
	 * @return True if the layers in the map service are in the legend.
	 */
	public boolean isShowLegend() {
		return showLegend;
	}

	List<Integer> visibleFolders;

	/**
	 * Gets the IDs of the subfolders that are checked.
	 * 
	 * @return The IDs of subfolders that are checked.
	 */
	public int[] getVisibleFolders() {
		// Returns null, not an empty array, when the list is absent or empty.
		int[] temp = null;
		if (visibleFolders != null && visibleFolders.size() > 0) {
			temp = new int[visibleFolders.size()];
			int i = 0;
			for (Integer folderID : visibleFolders) {
				temp[i++] = folderID.intValue();
			}
		}
		return temp;
	}

	boolean disablePopup;

	/**
	 * Determines when popup is disabled or not.
	 * 
	 * @return True if popup is disabled.
	 */
	public boolean isDisablePopup() {
		return disablePopup;
	}

	/**
	 * Determines whether service is federated with the given portal.
	 * 
	 * @param portalURL
	 *            - Portal URL.
	 * @return True if the service is federated.
	 */
	public boolean isFederated(String portalURL) {
		// The fetch runs at most once per layer; a null result is cached too, so a failed lookup
		// is not retried.
		if (!serviceInfoFetched) {
			serviceInfo = fetchServiceInfo();
			serviceInfoFetched = true;
		}
		if (serviceInfo != null && serviceInfo.length() > 0) {
			// Federated only when the owning system url reported by the server matches the given
			// portal url.
			if (UrlUtil.matches(serviceInfo, portalURL)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private String fetchServiceInfo() {
		String serviceURL = getUrl();
		if (serviceURL == null) {
			return null;
		}
		PortalInfo2 pi = null;
		int indx = serviceURL.lastIndexOf("rest/");
		if (indx > 0) {
			String portalBase = serviceURL.substring(0, indx + 5);
			String infoURL = portalBase + "info";
			try {
				// The cache map is shared by every layer and is not thread safe by itself, so both
				// the lookup and the put are done under its lock. The network call also runs
				// inside the lock, so concurrent lookups wait on each other.
				synchronized (layerCache) {
					if (!layerCache.containsKey(infoURL)) {
						ServerInfoTask fetchPortal = new ServerInfoTask(
								infoURL, null);
						pi = fetchPortal.execute();
						// A null result is cached as well, so a server that returned nothing is
						// not queried again while its entry stays in the cache.
						layerCache.put(infoURL, pi);
					} else {
						pi = layerCache.get(infoURL);
					}
				}
			} catch (Exception ex) {
				// Any failure, including a failed network call, reports "not federated" rather
				// than propagating; nothing is cached in that case.
				return null;
			}
		}
		if (pi != null) {
			return pi.getOwningSystemUrl();
		}
		return null;
	}

	/**
	 * Gets the portal URL of the layer.
	 * 
	 * @return Portal URL.
	 */
	public String getPortalUrl() {
		return portalUrl;
	}

	/**
	 * Gets the raster function that renders the image before returning it to
	 * the client application.
	 * 
	 * @return The raster function.
	 */
	public RasterFunction getRenderingRule() {
		return renderingRule;
	}

	/**
	 * Gets the mosaic rule. The mosaic rule defines how individual images
	 * should be mosaicked.
	 * 
	 * @return The mosaic rule.
	 */
	public MosaicRule getMosaicRule() {
		return mosaicRule;
	}

	/**
	 * Gets the image format.
	 * 
	 * @return The image format.
	 */
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return imageFormat;
	}

	/**
	 * Gets the image compression quality, or -1 if not set.
	 * 
	 * @return The image compression quality.
	 */
	public int getImageCompressionQuality() {
		return imageCompressionQuality;
	}

	/**
	 * Gets the image interpolation type.
	 * 
	 * @return The image interpolation type.
	 */
	public ImageServiceParameters.RSP getImageInterpolation() {
		return imageInterpolation;
	}

	/**
	 * Gets the value of the pixel to be filtered out.
	 * 
	 * @return The value of the pixel.
	 */
	public String getImageNoDataPixelValue() {
		return imageNoDataPixelValue;
	}

	/**
	 * Gets the no data interpretation type.
	 * 
	 * @return The no data interpretation type.
	 */
	public ImageServiceParameters.NoDataInterpretation getImageNoDataInterpretation() {
		return imageNoDataInterpretation;
	}

	/**
	 * Gets the WMTS template URL.
	 * 
	 * @return The template URL.
	 */
	public String getWmtsTemplateUrl() {
		return wmtsTemplateUrl;
	}

	/**
	 * Gets the WMTS layer identifier.
	 * 
	 * @return The layer identifier.
	 */
	public String getWmtsLayerId() {
		return wmtsLayerId;
	}

	/**
	 * Gets the tile matrix set identifier.
	 * 
	 * @return The tile matrix set identifier.
	 */
	public String getWmtsTileMatrixSetId() {
		return wmtsTileMatrixSetId;
	}


	/**
	 * Reads one layer object, with the parser positioned on its START_OBJECT. Any other token
	 * returns null. Every failure is wrapped in a PortalException.
	 */
	protected static WebMapLayer fromJson(JsonParser jp) throws PortalException {
		try {
			WebMapLayer portal = null;
			JsonToken token = jp.getCurrentToken();

			if (token == JsonToken.START_OBJECT) {
				portal = new WebMapLayer();
				String fieldname;
				// Popups of sublayers parsed before the layer url is known get
				// their url completed once parsing is done.
				List<WebMapPopupInfo> delayedPopupInfoHolder = new ArrayList<WebMapPopupInfo>();
				String popupInfoUrlHolder = null;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					fieldname = jp.getCurrentName();
					// Advances from the field name to its value; every branch below starts on the
					// value token.
					jp.nextToken();

					if ("url".equals(fieldname)) {
						portal.url = jp.getText();
					} else if ("layers".equals(fieldname)) {
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							portal.layers = new ArrayList<WebMapSubLayer>();
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								WebMapSubLayer subLayer = WebMapSubLayer
										.fromJson(jp);
								portal.layers.add(subLayer);
								// Only sublayers with a real id (not -1) and a popup get a popup
								// layer url.
								if (subLayer.getLayerId() != -1
										&& subLayer.getWebMapPopupInfo() != null) {
									if (subLayer.getLayerURL() != null && subLayer.getLayerURL().trim().length() > 0) {
										subLayer.getWebMapPopupInfo().setLayerUrl(
												subLayer.getLayerURL());
									} else if (portal.getUrl() == null) {
										subLayer.getWebMapPopupInfo().setLayerUrl(
												"/" + subLayer.getLayerId());
										delayedPopupInfoHolder.add(subLayer
												.getWebMapPopupInfo());
									} else {
										subLayer.getWebMapPopupInfo().setLayerUrl(
												portal.getUrl() + "/"
														+ subLayer.getLayerId());
									}
								}
							}
						} else {
							jp.skipChildren();
						}
					} else if ("popupInfo".equals(fieldname)
							&& !portal.disablePopup) {
						portal.popupInfo = WebMapPopupInfo.fromJson(jp);
						if (popupInfoUrlHolder != null
								&& portal.popupInfo != null) {
							portal.popupInfo.setLayerUrl(popupInfoUrlHolder);
						}
					} else if ("popupInfoLayerUrl".equals(fieldname)) {
						if (portal.popupInfo != null) {
							portal.popupInfo.setLayerUrl(jp.getText());
						} else {
							// "popupInfoLayerUrl" may come before "popupInfo"; the value is held
							// and applied when the popup is parsed.
							popupInfoUrlHolder = jp.getText();
						}
					} else if ("showLegend".equals(fieldname)) {
						portal.showLegend = jp.getBooleanValue();
					} else if ("layerDefinition".equals(fieldname)) {
						// Stored as re-serialized JSON text, not as a parsed structure.
						portal.layerDefinitionOverride = new ObjectMapper()
								.readTree(jp).toString();
					} else if ("capabilities".equals(fieldname)) {
						portal.capabilitiesOverride = jp.getText();
					} else if ("visibility".equals(fieldname)) {
						portal.visible = jp.getBooleanValue();
					} else if ("opacity".equals(fieldname)) {
						portal.opacity = jp.getFloatValue();
					} else if ("isReference".equals(fieldname)) {
						portal.reference = jp.getBooleanValue();
					} else if ("title".equals(fieldname)) {
						portal.title = jp.getText();
					} else if ("itemId".equals(fieldname)) {
						portal.itemId = jp.getText();
					} else if ("copyright".equals(fieldname)) {
						portal.copyright = jp.getText();
					} else if ("format".equals(fieldname)) {
						portal.format = jp.getText();
						portal.imageFormat = ImageServiceParameters.IMAGE_FORMAT
								.fromString(portal.format);
					} else if ("type".equals(fieldname)) {

						String type = jp.getText();
						if (type != null) {
							if (type.equals("OpenStreetMap")) {
								portal.type = Type.OPEN_STREET_MAP;
								// Basemap types without a service url get a fixed marker string as
								// their url. A later "url" field would replace it, and "type"
								// arriving after "url" overwrites the real url.
								portal.url = "OpenStreetMap";
							} else if (type.equals("BingMapsAerial")) {
								portal.type = Type.BING_MAPS_AERIAL;
								portal.url = "BingMapsAerial";
							} else if (type.equals("BingMapsRoad")) {
								portal.type = Type.BING_MAPS_ROAD;
								portal.url = "BingMapsRoad";
							} else if (type.equals("BingMapsHybrid")) {
								portal.type = Type.BING_MAPS_AERIAL_WITH_LABELS;
								portal.url = "BingMapsAerialWithLabels";
							} else if (type.equals("CSV")) {
								portal.type = Type.CSV;
							} else if (type.equals("WMS")) {
								portal.type = Type.WMS;
							} else if (type.equals("KML")) {
								portal.type = Type.KML;
							} else if (type.equals("Feature Collection")) {
								portal.type = Type.FEATURE_COLLECTION;
							} else if (type.equals("WebTiledLayer")) {
								portal.type = Type.WMTS;
							} else {
								portal.type = Type.ARCGIS;
							}

						}
					} else if ("mode".equals(fieldname)) {
						int mode = jp.getIntValue();
						if (mode == 0) {
							portal.mode = Mode.SNAPSHOT;
						} else if (mode == 1) {
							portal.mode = Mode.ONDEMAND;
						} else {
							portal.mode = Mode.SELECTION;
						}
					} else if ("displayLevels".equals(fieldname)) {
						portal.displayLevels = new ArrayList<Integer>();
						// Assumes the value is an array; the first nextToken steps past
						// START_ARRAY. Elements that are not numbers are dropped.
						JsonToken jtoken1 = jp.nextToken();
						while (jtoken1 != JsonToken.END_ARRAY) {
							try {
								int val = jp.getIntValue();
								portal.displayLevels.add(Integer.valueOf(val));
							} catch (NumberFormatException e) {
							}
							jtoken1 = jp.nextToken();
						}
					} else if ("version".equals(fieldname)) {
						portal.wmsVersion = jp.getText();
					} else if ("mapUrl".equals(fieldname)) {
						portal.mapUrl = jp.getText();
					} else if ("visibleLayers".equals(fieldname)) {
						portal.visibleLayers = new ArrayList<Integer>();
						// Every element is kept as text for WMS, but only elements that parse as
						// integers go into visibleLayers. For example, ["0","roads",2] gives text
						// ["0","roads","2"] and ints [0,2].
						portal.wmsVisibleLayers = new ArrayList<String>();
						jp.nextToken();
						while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
							int subLayerIndex = Integer.MIN_VALUE;
							boolean valid = false;
							try {
								portal.wmsVisibleLayers.add(jp.getText());
								subLayerIndex = Integer.parseInt(jp.getText());
								valid = true;
							} catch (Exception ignore) {

							}
							if (valid) {
								portal.visibleLayers.add(new Integer(
										subLayerIndex));
							}
							jp.nextToken();
						}
					} else if ("visibleFolders".equals(fieldname)) {
						portal.visibleFolders = new ArrayList<Integer>();
						jp.nextToken();
						while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
							// Non-numeric entries are skipped silently.
							if (jp.getCurrentToken().isNumeric()) {
								portal.visibleFolders.add(new Integer(jp
										.getIntValue()));
							}
							jp.nextToken();
						}
					} else if ("spatialReferences".equals(fieldname)) {
						portal.spatialRefs = new ArrayList<SpatialReference>();
						jp.nextToken();
						while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
							try {
								int wkid = jp.getIntValue();
								SpatialReference spRef = SpatialReference
										.create(wkid);
								portal.spatialRefs.add(spRef);
							} catch (Exception ignore) {

							}
							jp.nextToken();
						}
					} else if ("extent".equals(fieldname)) {
						// "extent" and "fullExtent" both write this field, so whichever appears
						// last wins.
						portal.extent = new Envelope();
						// "extent": [ [ -125.308 , 46.95 ] , [ -121.63
						// , 49.066 ] ] ,
						JsonToken jtoken1 = jp.getCurrentToken();
						if (JsonToken.START_ARRAY == jtoken1) {
							jtoken1 = jp.nextToken();
							if (JsonToken.START_ARRAY == jtoken1) {
								jtoken1 = jp.nextToken();
								double x = jp.getDoubleValue();
								portal.extent.setXMin(x);
								jtoken1 = jp.nextToken();
								double y = jp.getDoubleValue();
								portal.extent.setYMin(y);
								jtoken1 = jp.nextToken();
								if (JsonToken.END_ARRAY != jtoken1) {
									throw new Exception(
											"Unable to parse wms layer extent.");
								}
								jtoken1 = jp.nextToken();
								if (JsonToken.START_ARRAY == jtoken1) {
									jtoken1 = jp.nextToken();
									x = jp.getDoubleValue();
									portal.extent.setXMax(x);
									jtoken1 = jp.nextToken();
									y = jp.getDoubleValue();
									portal.extent.setYMax(y);
								} else {
									throw new Exception(
											"Unable to parse wms layer extent.");
								}
								jtoken1 = jp.nextToken();
								if (JsonToken.END_ARRAY != jtoken1) {
									throw new Exception(
											"Unable to parse wms layer extent.");
								}
								jtoken1 = jp.nextToken();
								if (JsonToken.END_ARRAY != jtoken1) {
									throw new Exception(
											"Unable to parse wms layer extent.");
								}
							} else {
								throw new Exception(
										"Unable to parse wms layer extent.");
							}
						} else {
							throw new Exception(
									"Unable to parse wms layer extent.");
						}
					} else if ("bandIds".equals(fieldname)) {
						portal.bandIds = new ArrayList<Integer>();
						JsonToken jtoken1 = jp.nextToken();
						while (jtoken1 != JsonToken.END_ARRAY) {
							try {
								int val = jp.getIntValue();
								portal.bandIds.add(Integer.valueOf(val));
							} catch (NumberFormatException e) {
							}
							jtoken1 = jp.nextToken();
						}
					} else if ("id".equals(fieldname)) {
						portal.layerId = jp.getText();
					} else if ("locationInfo".equals(fieldname)) {

						if (JsonGeneratorUtil.isObjectStart(jp)) {

							String curfld;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								curfld = jp.getCurrentName();
								jp.nextToken();
								if (curfld.equals("locationType")) {
									portal.locationType = jp.getText();
								} else if (curfld.equals("latitudeFieldName")) {
									portal.latitudeFieldName = jp.getText();
								} else if (curfld.equals("longitudeFieldName")) {
									portal.longitudeFieldName = jp.getText();
								} else {
									jp.skipChildren();
								}
							}
						}
					} else if ("columnDelimiter".equals(fieldname)) {
						portal.columnDelimiter = jp.getText();
					} else if ("featureCollection".equals(fieldname)) {
						portal.featureCollection = FeatureCollection
								.fromJson(jp);
					} else if ("minScale".equals(fieldname)) {
						portal.minScale = jp.getDoubleValue();
					} else if ("maxScale".equals(fieldname)) {
						portal.maxScale = jp.getDoubleValue();
					} else if ("portalUrl".equals(fieldname)) {
						portal.portalUrl = jp.getText();
					} else if ("disablePopup".equals(fieldname)) {
						portal.disablePopup = jp.getBooleanValue();
					} else if ("invisibleLegendLayers".equals(fieldname)) {
						portal.invisibleLegendLayers = new ArrayList<Integer>();
						JsonToken jtoken1 = jp.nextToken();
						while (jtoken1 != JsonToken.END_ARRAY) {
							try {
								int val = jp.getIntValue();
								portal.invisibleLegendLayers.add(Integer
										.valueOf(val));
							} catch (NumberFormatException e) {
							}
							jtoken1 = jp.nextToken();
						}
					} else if ("renderingRule".equals(fieldname)) {
						portal.renderingRule = RasterFunction.fromJson(jp);
					} else if ("mosaicRule".equals(fieldname)) {
						portal.mosaicRule = MosaicRule.fromJson(jp);
					} else if ("compressionQuality".equals(fieldname)) {
						portal.imageCompressionQuality = jp.getIntValue();
					} else if ("interpolation".equals(fieldname)) {
						portal.imageInterpolation = ImageServiceParameters.RSP.fromString(jp.getText());
					} else if ("noData".equals(fieldname)) {
						portal.imageNoDataPixelValue = jp.getText();
					} else if ("noDataInterpretation".equals(fieldname)) {
						portal.imageNoDataInterpretation = ImageServiceParameters.NoDataInterpretation
								.fromString(jp.getText());
					} else if ("tileInfo".equals(fieldname)) {
						portal.tileInfo = TileInfo.fromJson(jp);
					} else if ("wmtsInfo".equals(fieldname)) {
						if (JsonGeneratorUtil.isObjectStart(jp)) {
							String curfld;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								curfld = jp.getCurrentName();
								jp.nextToken();

								if (curfld.equals("url")) {
									// A WMTS url inside "wmtsInfo" replaces any earlier top-level
									// "url".
									portal.url = jp.getText();
								} else if (curfld.equals("layerIdentifier")) {
									portal.wmtsLayerId = jp.getText();
								} else if (curfld.equals("tileMatrixSet")) {
									portal.wmtsTileMatrixSetId = jp.getText();
								} else {
									jp.skipChildren();
								}
							}
						}
					} else if ("fullExtent".equals(fieldname)) {
						// "fullExtent": { "xmin": -125.5 ,
						// "ymin": 45.75 , "xmax":
						// -115 , "ymax": 55.75 }
						if (JsonGeneratorUtil.isObjectStart(jp)) {
							String curfld;
							portal.extent = new Envelope();
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								curfld = jp.getCurrentName();
								jp.nextToken();
								if (curfld.equals("xmin")) {
									portal.extent.setXMin(jp.getDoubleValue());
								} else if (curfld.equals("ymin")) {
									portal.extent.setYMin(jp.getDoubleValue());
								} else if (curfld.equals("xmax")) {
									portal.extent.setXMax(jp.getDoubleValue());
								} else if (curfld.equals("ymax")) {
									portal.extent.setYMax(jp.getDoubleValue());
								} else {
									jp.skipChildren();
								}
							}
						}
					} else if ("templateUrl".equals(fieldname)) {
						portal.wmtsTemplateUrl = jp.getText();
					} else {
						// Unknown fields, including nested objects and arrays, are skipped whole
						// so the parser stays aligned on field names.
						jp.skipChildren();
					}
				}

				// Second pass: prefix the deferred popup urls with the layer
				// url.
				if (!delayedPopupInfoHolder.isEmpty()) {
					for (WebMapPopupInfo popupHolder : delayedPopupInfoHolder) {

						// If "url" never appeared, the prefix is the text "null", e.g. "null/3".
						popupHolder.setLayerUrl(portal.getUrl()
								+ popupHolder.getLayerUrl());
					}
				}

				// Legend visibility is derived from the sublayers only when
				// "invisibleLegendLayers" was not given explicitly.
				if (portal.layers != null
						&& portal.invisibleLegendLayers == null) {
					portal.invisibleLegendLayers = new ArrayList<Integer>();
					for (WebMapSubLayer subLayer : portal.layers) {
						if (!subLayer.isShowLegendSet()) {
							// A sublayer without its own showLegend inherits the layer's value, so
							// a hidden layer legend hides its sublayers.
							subLayer.showLegend = portal.isShowLegend();
						}
						if (subLayer.layerId != -1) {
							if (!subLayer.isShowLegend()) {
								portal.invisibleLegendLayers.add(subLayer
										.getLayerId());
							}
						}
					}
				}
			}
			return portal;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapLayer.", e);
		}
	}

}
