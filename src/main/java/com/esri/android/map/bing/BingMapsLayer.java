package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.bing.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * <p>
 * A tiled layer accessing Bing Maps.
 * 
 * <p>
 * This layer is in Web Mercator
 * 
 * <p>
 * when creating a new instance: MapView map = new MapView(param); map.addLayer(new
 * BingMapsLayer(Param));
 * 
 * <p>
 * Example 1:
 * 
 * <p>
 * BingMapsLayer bingLayer = new BingMapsLayer("'Your Bing application ID
 * '",MapStyle.ROAD); map.addLayer(bingLayer);
 * 
 * <p>
 * Example 2:
 * 
 * <p>
 * MapView map = new MapView(this); BingMapsLayer bingLayer = new
 * BingMapsLayer("Your Bing application ID ",MapStyle.ROAD); map.addLayer(bingLayer);
 * setContentView(map);
 * 
 */
public class BingMapsLayer extends TiledServiceLayer {

	private static Bitmap bingLogo = null;
	public static final double BING_MAPS_XMAX = 2.003750834278E07;
	public static final double BING_MAPS_XMIN = -2.003750834278E07;
	public static final double BING_MAPS_YMAX = 2.0037508342787E07;
	public static final double BING_MAPS_YMIN = -2.003750834278E07;
	private static ByteArrayInputStream logoStream;
	private static String version = "V1";
	private static String metadataUrl = "https://dev.virtualearth.net/REST/" + version
			+ "/Imagery/Metadata/";
	private static final double[] resolutions = { 78271.5169639999, 39135.7584820001, 19567.8792409999,
			9783.93962049996, 4891.96981024998, 2445.98490512499, 1222.99245256249, 611.49622628138,
			305.748113140558, 152.874056570411, 76.4370282850732, 38.2185141425366, 19.1092570712683,
			9.55462853563415, 4.77731426794937, 2.38865713397468, 1.19432856685505, 0.597164283559817,
			0.298582141647617, 0.149291070823808, 0.074645535411904, 0.037322767705952, 0.018661383985268 };

	private static final double[] scales = { 295828763.795777, 147914381.897889, 73957190.948944, 36978595.474472,
			18489297.737236, 9244648.868618, 4622324.434309, 2311162.217155, 1155581.108577, 577790.554289,
			288895.277144, 144447.638572, 72223.819286, 36111.909643, 18055.954822, 9027.977411, 4513.988705,
			2256.994353, 1128.497176, 564.248588, 282.124294, 141.062147, 70.531074 };

	private String appId = null;

	public static enum MapStyle {
		AERIAL("Aerial"), AERIAL_WITH_LABELS("AerialWithLabels"), ROAD("Road");

		final public String toString() {
			return label;
		};
		String label = null;

		MapStyle(String label) {
			this.label = label;
		}

		public static MapStyle fromString(String searchString) {
			MapStyle retVal = null;
			if (AERIAL.toString().equals(searchString))
				retVal = AERIAL;
			else if (AERIAL_WITH_LABELS.toString().equals(searchString))
				retVal = AERIAL_WITH_LABELS;
			else if (ROAD.toString().equals(searchString))
				retVal = ROAD;
			return retVal;
		}
	};

	private MapStyle style = MapStyle.ROAD;
	private String mapVersion = "v1";
	private String culture = "en-US";

	private BingMapsResult imageInfo;
	private URL logoUrl;

	public URL getLogoUrl() {
		return logoUrl;
	}

	/**
	 * Constructs a tiled layer accessing Bing Maps.
	 * 
	 * @param appId
	 *            the application id, which allows you to fetch tiles from the
	 *            map servers.
	 * @param style
	 *            the MapStyle for this layer
	 * @param initAsync
	 *            Whether the layer should initialize asynchronously.
	 */
	public BingMapsLayer(String appId, MapStyle style, boolean initAsync) {
		super(BingMapsLayer.metadataUrl);
		this.appId = appId;
		this.style = style;
		// Converts the Java locale form to a hyphenated tag, for example en_US to en-US.
		this.culture = Locale.getDefault().toString().replace('_', '-');
		this.isBingMap = true;

		// With initAsync false, nothing here calls initLayer.
		if (initAsync)
			try {
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException ex) {
				Log.e("ArcGIS", "initialization of the layer failed.", ex);
			}
	}

	/**
	 * Constructs a tiled layer accessing Bing Maps.
	 * 
	 * The BingMapsLayer connect to Bing Maps asynchronously.
	 * 
	 * @param appId
	 *            the application id, which allows you to fetch tiles from the
	 *            map servers.
	 * @param style
	 *            the MapStyle for this layer
	 */
	public BingMapsLayer(String appId, MapStyle style) {
		this(appId, style, true);
	}

	@Override
	protected void initLayer() {
		// The native layer is created only once. A repeat call keeps the existing handle.
		if (getID() == 0)
			nativeHandle = create();
		// the native layer could not be created
		if (getID() == 0) {
			// When no native handle exists, the layer reports an error status and stops before any
			// network request is made.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
			Log.e("ArcGIS", "url =" + getUrl());
			return;
		}
		// create a new layer
		try {
			createMainHandler();
			// 102100 is Web Mercator, which matches the extent constants.
			setDefaultSpatialReference(SpatialReference.create(102100));
			setFullExtent(new Envelope(BING_MAPS_XMIN, BING_MAPS_YMIN, BING_MAPS_XMAX, BING_MAPS_YMAX));		
			// The tile origin is the top-left corner of the extent, and the level count comes from
			// the scales array. The scales and resolutions arrays must stay the same length and in
			// the same order. Tile width and height come from the metadata, so createMainHandler
			// must run before this line.
			setTileInfo(new TileInfo(new Point(BING_MAPS_XMIN, BING_MAPS_YMAX), BingMapsLayer.scales, BingMapsLayer.resolutions,
					BingMapsLayer.scales.length, 96, imageInfo.getImageWidth(), imageInfo.getImageHeight()));			
			super.initLayer();
		} catch (Exception e) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER));
			Log.e("ArcGIS", "Bing map url =" + getUrl(), e);
		}
	}

	/**
	 * a big wrapper for this layer so that it can be re-instantiated or
	 * re-initialized.
	 * 
	 * @throws Exception
	 */
	void createMainHandler() throws Exception {
		// Requests the metadata for the current style, then keeps the first result's image URL and
		// the brand logo URI. It throws when the response holds no results.
		JsonParser jsonParser = HttpRequestHandler.getJsonWithCredentials(metadataUrl + style.toString(), buildRequestParams(), 
				null);
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Response<BingMapsResult> result = new Response(BingMapsResult.class);
		result.fromJson(jsonParser);

		if (result.getResults() == null || result.getResults().isEmpty())
			throw new Exception("No Bing Maps information retrieved, unable to create the layer.");
		this.imageInfo = result.getResults().get(0);
		this.setUrl(imageInfo.getImageUrl());
		this.logoUrl = result.getBrandLogoUri();
		loadLogo();
	}

	/**
	 * Parameters keep their insertion order, mv before key. A null or blank application ID throws
	 * before any request is made.
	 */
	private Map<String, String> buildRequestParams() throws Exception {
		if (appId == null || appId.trim().length() == 0)
			throw new Exception("No Bing Maps application ID defined, unable to create the layer.");

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("mv", mapVersion);
		params.put("key", appId);
		return params;
	}

	/**
	 * Fills the {culture}, {subdomain} and {quadkey} placeholders of the metadata image URL,
	 * replacing only their first occurrence. imageInfo must already be set by createMainHandler,
	 * or this throws.
	 */
	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		// {culture} placeholder
		String stringUrl = imageInfo.getImageUrl().replaceFirst("\\{culture\\}", culture);

		// {subdomain} placeholder
		if (imageInfo.getImageUrlSubdomains() == null || imageInfo.getImageUrlSubdomains().length == 0)
			throw new Exception("No subdomains have been retrieved: the tile URL cannot be constituted!");
		// Spreads requests over the returned subdomains by row, so tiles in the same row share one
		// host. The check just above guarantees the modulus is never zero.
		stringUrl = stringUrl.replaceFirst("\\{subdomain\\}",
				imageInfo.getImageUrlSubdomains()[row % imageInfo.getImageUrlSubdomains().length]);

		// {quadkey} placeholder
		String quadKey = "";
		// Builds the Bing quadkey, one digit per level from the most significant bit down: the
		// column bit adds 1 and the row bit adds 2, giving digits 0 to 3. For level 2, col 3, row
		// 5 the masks are 4, 2 and 1, giving digits 2, 1 and 3, so the key is "213". Level 0
		// yields one digit, and a negative level leaves the key empty.
		for (int i = level + 1; i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((col & mask) != 0)
				digit++;
			if ((row & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey += digit;
		}
		stringUrl = stringUrl.replaceFirst("\\{quadkey\\}", quadKey);

		return com.esri.core.internal.io.handler.ResourceFetcher.requestBytesWithListener(stringUrl, null, null, noTileListener);
	}

	/**
	 * Tells the fetcher to treat a response as "no tile" when its first X-VE-Tile-Info header
	 * equals "no-tile", ignoring case. Any other value, or no such header, returns false.
	 */
	ResponseListener noTileListener = new ResponseListener() {
		@Override
		public boolean onResponseInterception(HttpResponse response) {
			Boolean retVal = false;
			Header[] headers = response.getHeaders("X-VE-Tile-Info");
			if (headers != null && headers.length > 0)
				retVal = "no-tile".equalsIgnoreCase(headers[0].getValue()) ? true : false;
			return retVal;
		}
	};

	/**
	 * Getter for the style of the map.
	 */
	public MapStyle getMapStyle() {
		return style;
	}

	/**
	 * Setter for the style of the map.
	 * 
	 * You need to call {@link #refresh()} for the changes to take place.
	 * 
	 * @param style
	 *            the new map style
	 */
	public void setMapStyle(MapStyle style) {
		this.style = style;
	}

	/** Returns the map version sent with the metadata request. */
	public String getMapVersion() {
		return mapVersion;
	}

	/** Sets the map version sent with the metadata request. */
	public void setMapVersion(String arcGISVersion) {
		mapVersion = arcGISVersion;
	}

	/**
	 * Getter for the culture of the map.
	 */
	public String getCulture() {
		return this.culture;
	}

	/**
	 * Setter for the culture of the map.
	 * 
	 * You need to call {@link #refresh()} for the changes to take place.
	 * 
	 * @param culture
	 *            A string in the format
	 *            <em>language[-country-code]</em>
	 */
	public void setCulture(String culture) {
		// Null values and one-character values are ignored, and the current culture is kept.
		if (culture != null && culture.length() > 1)
			this.culture = culture;
	}

	/**
	 * Gets the application ID of this layer.
	 * 
	 * @return the application ID for Bing Maps.
	 */
	public String getAppId() {
		return this.appId;
	}

	/**
	 * Sets the application ID of this layer.
	 * 
	 * @param appId
	 *            the application ID for Bing Maps.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Refresh the layer by re-initializing it.
	 * 
	 */
	public void refresh() {
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					// Re-fetches the metadata only for a layer that is already initialized, then
					// drops cached tiles so new tiles use the new style or culture. A rejected
					// task is ignored silently.
					if (isInitialized())
						try {
							createMainHandler();
							clearTiles();
						} catch (Exception ex) {
							Log.e("ArcGIS", "Re-initialization of the layer failed.", ex);
						}
				}
			});
		} catch (RejectedExecutionException ex) {
		}
	}

	/**
	 * Returns the Bing logo, decoded once from the downloaded logo data.
	 */
	public Bitmap getBingLogo(int width, int height) {
		// The logo is static and decoded at most once for all instances. After a successful read,
		// the stream is closed and cleared, so later calls return the cached bitmap no matter what
		// size they pass. The logo is not decoded when the width or height is 1 or less.
		if (BingMapsLayer.bingLogo == null && BingMapsLayer.logoStream != null && width > 1 && height > 1) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.outHeight = height;
			options.outWidth = width;
			options.inPurgeable = true;
			BingMapsLayer.bingLogo = BitmapFactory.decodeStream(BingMapsLayer.logoStream, null, options);
			try {
				BingMapsLayer.logoStream.close();
			} catch (IOException e) {
				Log.e("ArcGIS", "Error while trying to close.", e);
			}
			BingMapsLayer.logoStream = null;
		}
		return BingMapsLayer.bingLogo;
	}

	/**
	 * Not Supported for <code>BingMapsLayer</code>; please use
	 * {@link BingMapsLayer#reinitializeLayer(String)}.
	 */
	@Override
	public void reinitializeLayer(UserCredentials userCredentials) {
	}

	/**
	 * Sets a new application ID and reinitializes the layer with it.
	 * 
	 * @param appId
	 *            the application id, which allows you to fetch tiles from the
	 *            map servers.
	 */
	public void reinitializeLayer(String appId) {
		this.appId = appId;
		// A null credential is passed because Bing authenticates through the application ID in the
		// request parameters.
		super.reinitializeLayer(null);
	}

	/**
	 * Reads the whole logo into memory so it can be decoded later without a network call. On an
	 * I/O error, any earlier logoStream is kept and the input stream is still closed.
	 */
	private void loadLogo() {
		InputStream in = null;
		try {
			if (getLogoUrl() != null) {
				in = getLogoUrl().openStream();
				int nRead;
				byte[] data = new byte[1024];
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				while ((nRead = in.read(data)) != -1) {
					buffer.write(data, 0, nRead);
				}
				byte[] byteArray = buffer.toByteArray();
				logoStream = new ByteArrayInputStream(byteArray);
			}
		} catch (IOException e) {
			Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
				}
		}
	}
}
