package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnBaseMapSwitchListener;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

	private static final String WEB_MAP_NULL_MESSAGE = "WebMap argument cannot be null.";
	private static final String BASEMAP_NOT_READY_MESSAGE = "The MapView has to be initialized before switching the basemap.";

	private static final int STATE_IDLE = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_FAILED = -1;

	/**
	 * English locale so XML coordinates always use '.' as the decimal separator, whatever the
	 * device locale.
	 */
	static NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
	
	private static final class LogoView extends LinearLayout {

		static final String LOGO_PATH = "res/G39405_Esri1.png";
		static final double LOGO_CHECKSUM = 8922649810.0d;

		ImageView bingLogoView = null;
		ImageView esriLogoView = null;

		public LogoView(Context context) {
			super(context);

			this.setGravity(Gravity.BOTTOM);
			this.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			this.setPadding(5, 0, 0, 5);
		}

		/**
		 * Hiding drops the ImageView, so showing it again decodes the image anew. Repeated show
		 * calls are no-ops while the view exists.
		 */
		void setLogoVisible(boolean display) {
			if (!display) {
				if (this.esriLogoView == null)
					return;

				// remove the logo from the group
				this.removeView(this.esriLogoView);
				this.esriLogoView = null;
			} else {
				//add ESRI logo if it hasn't done it.
				if(this.esriLogoView==null){
					Bitmap image = createEsriLogo();
					if (image != null) {
						this.esriLogoView = new ImageView(this.getContext());
						esriLogoView.setBackgroundDrawable(null);
						esriLogoView.setClickable(false);
						this.esriLogoView.setImageBitmap(image);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						params.rightMargin = 8;
						params.bottomMargin = 5;
						if(this.esriLogoView.getParent()==null)
							this.addView(this.esriLogoView, 0, params);
					} else {
						Log.e("ArcGIS",
								"fails to add ESRI logo for invalid image supplied");
					}
				}
			}
		}

		/**
		 * Showing needs a non-null layer and only creates the view once. A call with display false
		 * and no existing view does nothing.
		 */
		void setBingLogo(boolean display, BingMapsLayer layer) {
			if (!display && this.bingLogoView != null) {
				this.removeView(this.bingLogoView);
				this.bingLogoView = null;
			} else if (layer != null && this.bingLogoView == null) {
				Bitmap image = createBingLogo(layer);
				if (image != null) {
					this.bingLogoView = new ImageView(this.getContext());
					this.bingLogoView.setBackgroundDrawable(null);
					this.bingLogoView.setClickable(false);
					this.bingLogoView.setImageBitmap(image);
					this.addView(this.bingLogoView);
				} else {
					Log.e("ArcGIS", "fail to add the Bing Map Logo.");
				}
			}
		}

		private Bitmap createEsriLogo() {
			return createLogo(false, null);
		}

		private Bitmap createBingLogo(BingMapsLayer layer) {
			return createLogo(true, layer);
		}

		private Bitmap createLogo(boolean isBing, BingMapsLayer layer) {
			int longEdge;

			// obtain the estimated device dpi (could vary from real DPI due to device issue)
			WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			
			// Uses the geometric mean of the x and y DPI as one density. For example, xdpi 160 and
			// ydpi 250 give a dpi of 200.
			float dpi = (float) Math.sqrt(dm.xdpi * dm.ydpi);

			// Assumes the LogoView's parent is the MapView, which init sets up.
			MapView mapView = (MapView) this.getParent();
			// get the inner-circle radius in physical size of the MapView
			Float innerCircleRadius = Float.valueOf(Math.min(mapView.getWidth(),
					mapView.getHeight()) / dpi);

			// At or below 2.7 inches the logo is 0.47 inch long, otherwise 0.6 inch. At 320 dpi
			// that gives 150 px or 192 px. The final else branch can only run for NaN.
			if (innerCircleRadius.floatValue() <= 2.7D) {
				// make the logo longer edge to be 47% of the distance of the
				// displayed diameter
				longEdge = (int) (dpi * 0.47);
			}else if(innerCircleRadius.floatValue() > 2.7D){
				// make the logo longer edge to be 60% of the distance of the
				// displayed diameter
				longEdge = (int) (0.6 * dpi);
			}else{
				//impossible though.
				longEdge = 90;
			}

			// Keeps a 2.8:1 aspect ratio. For example, a long edge of 150 gives a short edge of 53
			// after truncation.
			int shorterEdge = (int) (longEdge / 2.8);

			return isBing ? layer.getBingLogo(longEdge, shorterEdge) : loadEsriLogo(longEdge, shorterEdge);
		}

		private Bitmap loadEsriLogo(int longSide, int shortSide) {
			InputStream is = getClass().getResourceAsStream(LOGO_PATH);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// These outWidth and outHeight values are set before decoding. BitmapFactory
			// overwrites them with the real size and does not scale to them.
			options.outWidth = longSide;
			options.outHeight = shortSide;
			options.inPurgeable=true;
			
			Bitmap image = BitmapFactory.decodeStream(is, null, options);

			// verify the decoded image against the expected checksum
			boolean match = matchesChecksum(image, image.getWidth() / 2,
					image.getHeight() / 2, LOGO_CHECKSUM);

			// return null if no matching
			return !match ? null : image;
		}

		/**
		 * Adds up the signed ARGB ints of the nine pixels from (x, y) to (x+2, y+2), so the bitmap
		 * must be at least 3 pixels past the given point. The comparison is exact floating-point
		 * equality.
		 */
		private boolean matchesChecksum(Bitmap src, int x, int y,double expectedCheckSum) {
			double sum = 0;

			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					sum += src.getPixel(x + row, y + col);
				}
			}
			return expectedCheckSum == sum;
		}
	}

	private Future<Boolean> basemapSwitchTask;
	
	private boolean rotateWithPinch = false;
	private boolean oneFingerZoom = true;

	int centerX;
	int centerY;
	LocationDisplayManager locationManager;
	Drawable gpsSymbol;
	double rotationAngle = 0;
	Envelope initExtent = null;
	boolean startLocationOnInit = false;
	Callout callout = null;

	private int calloutStyleRes = -1;
	private volatile boolean calloutPending = false;
	
	String appId = null;
	LogoView logoView = null;
	private Grid grid = null;
	final MapSurface mapSurface;
	MapOptions mapOptions;

	int viewWidth;
	int viewHeight;

	boolean magnifierLoaded = false;
	boolean magnifierOnLongPress = false;
	boolean magnifierPan = false;

	/**
	 * The Handler has no explicit Looper, so it binds to the looper of the thread that builds the
	 * view. Status messages and posted logo updates run there.
	 */
	final transient Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean intercepted = false;

			// Messages that arrive after recycle are dropped, and the result is false so the
			// handler reports them as not handled.
			if (!isRecycled()) {
				int payload = msg.getData().getInt("status");
				OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS.fromInt(payload);

				switch (status) {

				case INITIALIZED:
					applyInitialView();
					if (callout != null && callout.isShowing())
						callout.show();
					if (startLocationOnInit && (locationManager != null)) {
						locationManager.start();
					}
					intercepted = notifyLayerListener(payload, MapView.this);
					break;

				case LAYER_LOADED: {
					Layer source = (Layer) msg.obj;

					updateBingLogo(source);

					// Mark as initialized when the base layer has been loaded
					if (tryMarkInitialized(source, 1)) {
						applyInitialView();
						if (statusListener != null) {
							statusListener
									.onStatusChanged(MapView.this,
											OnStatusChangedListener.STATUS.INITIALIZED);
						}
					}

					// The MapOptions center is applied only to a base layer that came from those
					// options: any OSM tiled layer, or a tiled layer whose URL matches one of the
					// map type's URLs.
					if ((mapOptions != null)
							&& (source instanceof TiledServiceLayer)) {
						TiledServiceLayer tiledLayer = (TiledServiceLayer) source;
						if (mapOptions.mapType == MapOptions.MapType.OSM) {
							applyInitialCenter(tiledLayer);
						} else {
							for (String tmpUrl : mapOptions.mapType.getUrls())
								if (tiledLayer.getUrl().equals(tmpUrl))
									applyInitialCenter(tiledLayer);
						}
					}

					intercepted = notifyLayerListener(payload, source);
					break;
				}

				case INITIALIZATION_FAILED:
					// This should only happen once per map
					if (msg.obj == MapView.this) {
						mapSurface.spatialRefState.compareAndSet(STATE_IDLE,
								STATE_FAILED);

						if (notifyLayerListener(payload, MapView.this))
							intercepted = true;
						break;
					}

					if (notifyListener(payload, msg.obj))
						intercepted = true;
					// further notify waiting listeners
					reportLayerFailure((Layer) msg.obj);

					break;

				case LAYER_LOADING_FAILED:
					if (notifyListener(payload, msg.obj))
						intercepted = true;

					// further notify waiting listeners
					reportLayerFailure((Layer) msg.obj);

					break;

				default:
					intercepted = false;
					break;
				}

			}

			return intercepted;
		}

		boolean notifyListener(int status, Object obj) {
			boolean succeeded = false;
			if (statusListener != null) {
				statusListener.onStatusChanged(obj,
						OnStatusChangedListener.STATUS.fromInt(status));
				succeeded = true;
			}
			return succeeded;
		}

		boolean notifyLayerListener(int status, Object obj) {
			boolean succeeded = false;
			if (statusListener != null) {
				statusListener.onStatusChanged(obj,
						OnStatusChangedListener.STATUS.fromInt(status));
				succeeded = true;
			}
			return succeeded;
		}

		// Reports base-layer failure to the map listener at most once. tryMarkInitialized succeeds
		// only for the base layer while the state is IDLE, and the extra state check keeps a later
		// INITIALIZED from being reported as a failure.
		void reportLayerFailure(Layer l) {
			// If this is the first failure (base layer ID match and not already
			// initialized), send another message
			// indicating that the base layer failed
			if (tryMarkInitialized(l, -1) && (statusListener != null)
					&& (mapSurface.spatialRefState.get() == STATE_FAILED)) {
				statusListener
						.onStatusChanged(MapView.this,
								OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			}
		}

		// Only the base layer, the one at index 0, may change the map's spatial-reference state.
		// The check and the change run under the state's own lock so two layer messages cannot
		// both win. Passing 1 forces INITIALIZED unless the map is already there. Any other value
		// moves IDLE to FAILED only once. A map with no layers throws IndexOutOfBoundsException,
		// which is caught so the method returns false.
		private boolean tryMarkInitialized(Layer l, int state) {
			boolean success = false;
			try {
				synchronized (mapSurface.spatialRefState) {
					if ((mapSurface.layers.get(0).getID() == l.getID())
							&& (mapSurface.spatialRefState.get() != STATE_INITIALIZED)) {
						if (state == STATE_INITIALIZED) {
							mapSurface.spatialRefState.set(STATE_INITIALIZED);
							success = true;
						} else {
							success = mapSurface.spatialRefState
									.compareAndSet(STATE_IDLE, STATE_FAILED);
						}
					}
				}
			} catch (IndexOutOfBoundsException ex) {
				// if there aren't any layers, just return false
			}

			return success;
		}
	});

	OnZoomListener zoomListener = null;
	OnPanListener panListener = null;
	OnLongPressListener longPressListener = null;
	OnPinchListener pinchListener = null;
	OnSingleTapListener singleTapListener = null;
	OnStatusChangedListener statusListener = null;
	private boolean pendingAction = false;
	private float pendingPivotX;
	private float pendingPivotY;
	private double pendingScale;
	private float touchCenterX;
	private float touchCenterY;

	/** animation listener used to refresh callout and popups */
	private MapAnimationListener animationListener = new MapAnimationListener() {

		@Override
		public void onAnimationFinished() {
			// When the animation ends, refreshes that were held back during the animation are
			// posted to the view's thread. A deferred callout and the zoom listener's postAction
			// run there exactly once, because their flags are cleared.
			if (calloutPending || CalloutPopupWindow.getWindowCount() > 0
					|| pendingAction) {
				post(new Runnable() {
					public void run() {
						if (CalloutPopupWindow.getWindowCount() > 0) {
							CalloutPopupWindow.refreshAll(MapView.this);
						}
						// resume pending call backs for callout and post action
						// of zoomListener those action would not happen while
						// map is animating.
						if (calloutPending) {
							callout.show();
							calloutPending = false;
						}
						if (pendingAction) {
							pendingAction = false;
							// The pivot and scale are the values stored by the last zoomAt. A
							// second zoom before the animation ends overwrites them, so only one
							// postAction fires.
							zoomListener.postAction(pendingPivotX,
									pendingPivotY, pendingScale);
						}
					}
				});
			}
		}

		@Override
		public void onAnimating(boolean isRedrawing) {
			if (isRedrawing) {
				hideCalloutIfShowing();
			}
		}
	};

	// Constructors
	public MapView(Context context) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, attrs);
	}

	public MapView(Context context, SpatialReference sr, Envelope initialExtent) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		applyExtent(sr, initialExtent);
	}

	public MapView(Context context, WebMap webmap, BaseMap basemap,
			String clientId, OnMapEventListener listener) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		this.appId = clientId;

		validateWebMap(webmap);
		loadWebMap(null, new WebMapLayersTask.WebMapLayerSource(basemap), webmap, listener);
	}

	public MapView(Context context, WebMap webmap, String clientId,
			OnMapEventListener listener) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		this.appId = clientId;

		validateWebMap(webmap);
		loadWebMap(null, null, webmap, listener);
	}

	public MapView(Context context, WebMap webmap,
			List<Layer> topOperationalLayers,
			List<Layer> bottomOperationalLayers, String clientId,
			OnMapEventListener listener) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		this.appId = clientId;

		validateWebMap(webmap);
		loadWebMap(null, new WebMapLayersTask.WebMapLayerSource(topOperationalLayers,
				bottomOperationalLayers), webmap, listener);
	}

	public MapView(Context context, String webMapUrl,
			UserCredentials credentials, String clientId,
			OnMapEventListener listener) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		this.appId = clientId;

		loadWebMap(credentials, null, webMapUrl, listener);
	}

	public MapView(Context context, String webmapUrl, String userName,
			String password, String clientId, OnMapEventListener listener) {
		super(context);
		this.mapSurface = createSurface(context);
		this.grid =new Grid(this.mapSurface);
		init(context, null);
		this.appId = clientId;

		loadWebMap(buildCredentials(userName, password), null, webmapUrl,
				listener);
	}

	private static final String tileCachePath(Context context,
			TiledServiceLayer layer, long mapHandle, int layerIndex) {
		String path = null;
		if (context != null) {
			File dir = RuntimeHelper.getCacheDirectory(context);
			// The cache file name combines the layer URL hash, the native map handle and the layer
			// index, so the same URL in two maps or at two indexes gets separate files.
			File cacheFile = new File(dir, "esritiles"
					+ layer.getUrlHashCode() + "." + mapHandle + "."
					+ layerIndex + ".db");
			path = cacheFile.getAbsolutePath();
		}
		return path;
	}

	private MapSurface createSurface(Context context) {
		if (isInEditMode())
			return null;

		MapSurface surface = new MapSurface(context, handler);
		surface.setAnimationListener(animationListener);
		this.addView(surface);
		surface.sizeChangedListener = new MapSurface.SizeChangedListener() {

			@Override
			public void onMapSurfaceSizeChanged() {
				// refresh all the popups
				CalloutPopupWindow.refreshAll(MapView.this);
				if (callout != null && callout.isShowing()) {
					// update callout offset screen location as its relative
					// screen x/y may change after size changed.
					callout.show();
				}
			}
		};

		return surface;
	}

	/**
	 * Initializes the MapView on the given WebMap and logs in with the given
	 * username and password if the WebMap contains secure resources.
	 * 
	 * @param context
	 *            The application context.
	 * @param webmapUrl
	 *            The URL of the WebMap.
	 * @param username
	 *            The username to login for secure resources.
	 * @param password
	 *            The password to login for secure resources.
	 */
	public MapView(Context context, String webmapUrl, String username,
			String password) {
		this(context, webmapUrl, username, password, null, null);
	}

	public MapView(Context context, String webmapUrl, String username,
			String password, String clientId) {
		this(context, webmapUrl, username, password, clientId, null);
	}

	/**
	 * Initializes the map using a MapOptions object.
	 * 
	 * @param context
	 *            The application Context
	 * @param mapOptions
	 *            the map options; if null, the topographic base map is used.
	 */
	public MapView(Context context, MapOptions mapOptions) {
		this(context);

		if (mapOptions != null) {
			this.mapOptions = mapOptions;
			applyMapOptions();
		} else {
			addLayer(new ArcGISTiledMapServiceLayer(
					MapOptions.MapType.TOPO.getUrls()[0]));
		}
	}

	private void validateWebMap(WebMap webmap) {
		if (webmap == null)
			throw new IllegalArgumentException(WEB_MAP_NULL_MESSAGE);
	}

	private void applyMapOptions() {
		if (mapOptions.mapType == MapOptions.MapType.OSM) {
			Layer tmp = new OpenStreetMapLayer();
			addLayer(tmp, 0);
			tmp.setWebMapBaselayer(true);
		} else {
			// Each URL is inserted at index 0, so the last URL in the list ends up at the bottom
			// of the layer stack.
			for (String baseMapUrl : mapOptions.mapType.getUrls()) {
				Layer tmp = new ArcGISTiledMapServiceLayer(baseMapUrl);
				addLayer(tmp, 0);
				tmp.setWebMapBaselayer(true);
			}
		}
	}

	/** initialize the MapView from XML */
	private void init(Context context, AttributeSet attrs) {
		if (isInEditMode())
			return;

		// Android Internal Settings
		setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_LOW);
		setAnimationCacheEnabled(false);

		// Attach Events
		setOnTouchListener(new MapOnTouchListener(context, this));
		setOnHierarchyChangeListener(this);
		setBackgroundColor(Color.DKGRAY);

		//prepare MapView's attributes if defined in XML
		readXmlAttributes(attrs);
		
		// The callout view is created during init so an XML calloutStyle can be applied right
		// away.
		getCallout();
		
		if (calloutStyleRes != -1) {
			callout.setStyle(calloutStyleRes);
		}
		this.logoView = new LogoView(getContext());
		this.addView(this.logoView);
	}

	/**
	 * Parses MapView's attributes from xml.
	 * 
	 * @param attrs
	 *            attribute set supplied from xml
	 */
	private void readXmlAttributes(AttributeSet attrs) {
		boolean hasUrl = false;
		String mapBaseType = null;
		double mapCenterX = Double.NaN;
		double mapCenterY = Double.NaN;
		int zoomlevel = -1;
		
		// A "url" attribute takes precedence over the mapoptions.* attributes. Those only take
		// effect when no URL was given and a map type name is present.
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
					String extStr = attrs.getAttributeValue(i);
					if (extStr != null) {
						extStr = extStr.trim();
						if (extStr.length() > 0) {
							// Values must be separated by single spaces. Fewer than four tokens
							// throw ArrayIndexOutOfBoundsException, which the ParseException catch
							// does not handle.
							String[] coordinates = extStr.split(" ");
							try {
								double left = numberFormat.parse(
										coordinates[0]).doubleValue();
								double bottom = numberFormat.parse(
										coordinates[1]).doubleValue();
								double right = numberFormat.parse(
										coordinates[2]).doubleValue();
								double top = numberFormat.parse(
										coordinates[3]).doubleValue();
								Envelope env = new Envelope(left, bottom,
										right, top);
								// Normalizing lets left/right and bottom/top be given in either
								// order.
								env.normalize();
								setExtent(env, 0);
							} catch (ParseException e) {
								Log.e("ArcGIS",
										"Can not parse MapView.initExtent from xml",
										e);
							}
						}
					}
				} else if ("gpsSymbol"
						.equalsIgnoreCase(attrs.getAttributeName(i))) {
					int resId = attrs.getAttributeResourceValue(i, -1);
					if (resId != -1) {
						gpsSymbol = getContext().getResources().getDrawable(
								resId);
					}
				} else if ("calloutStyle".equalsIgnoreCase(attrs
						.getAttributeName(i))) {
					calloutStyleRes = attrs.getAttributeResourceValue(i, -1);
				} else if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
					hasUrl = true;
					this.loadWebMap(null, null, attrs.getAttributeValue(i),
							null);
				} else if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
					this.appId = attrs.getAttributeValue(i);
				} else if ("mapoptions.maptype".equalsIgnoreCase(attrs
						.getAttributeName(i))) {
					mapBaseType = attrs.getAttributeValue(i);
				} else if ("mapoptions.center".equalsIgnoreCase(attrs
						.getAttributeName(i))) {
					String centerStr = attrs.getAttributeValue(i);
					if (centerStr != null) {
						centerStr = centerStr.trim();
						if (centerStr.length() > 0) {
							String[] coordinates = centerStr.split(" ");
							try {
								mapCenterX = numberFormat.parse(
										coordinates[0]).doubleValue();
								mapCenterY = numberFormat.parse(
										coordinates[1]).doubleValue();
							} catch (ParseException e) {
								Log.e("ArcGIS",
										"Can not parse MapView.initExtent from xml",
										e);
							}
						}
					}
				} else if ("mapoptions.zoomlevel".equalsIgnoreCase(attrs
						.getAttributeName(i))) {
					zoomlevel = attrs.getAttributeIntValue(i, -1);
				}
			}
			
			if (!hasUrl && !TextUtils.isEmpty(mapBaseType)) {
				MapOptions mapOptions = new MapOptions(
						MapOptions.MapType.fromName(mapBaseType));
				// A center is applied only when both coordinates parsed. A zoom of -1 means unset.
				if (!Double.isNaN(mapCenterX) && !Double.isNaN(mapCenterY))
					mapOptions.setCenter(mapCenterX, mapCenterY);
				if (zoomlevel != -1)
					mapOptions.setZoom(zoomlevel);
				this.mapOptions = mapOptions;
				applyMapOptions();
			}
		}
	}
	
	void handlePointerMove(float fromx, float fromy, float tox, float toy,
			boolean immediate) {
		float deltax = fromx - tox;
		float deltay = fromy - toy;

		// prevent convert map point to screen pt fail
		if (isLoaded()) {
			if (this.panListener == null) {
				pan(deltax, deltay, immediate);
			} else {
				this.panListener.prePointerMove(fromx, fromy, tox, toy);
				pan(deltax, deltay, immediate);
				this.panListener.postPointerMove(fromx, fromy, tox, toy);
			}
		}
	}

	void pan(float deltax, float deltay, boolean immediate) {
		if ((deltax != 0.0F) || (deltay != 0.0F)) {
			stopAutoPan();
			CalloutPopupWindow.refreshAll(MapView.this);
			mapSurface.pan(-deltax, -deltay, immediate);
			if (this.callout != null) {
				this.callout.calloutView.refreshScreenPosition();
				this.callout.calloutView.refresh2();
			}
		}
		postInvalidate();
	}

	/** zoom in with the pivot point */
	void zoomInAt(float x, float y, boolean immediate) {
		if (this.isLoaded()) {
			zoomAt(x, y, 2, immediate);
		}
	}

	public void zoomin() {
		zoomin(true);
	}

	public void zoomin(boolean immediate) {
		if (isLoaded()) {
			zoomInAt(this.centerX, this.centerY, immediate);
		}
	}

	/** zoom out with the pivot point */
	void zoomOutAt(float x, float y, boolean immediate) {
		if (isLoaded()) {
			zoomAt(x, y, 0.5, immediate);
		}
	}

	public void zoomout() {
		zoomout(true);
	}

	public void zoomout(boolean immediate) {
		if (isLoaded()) {
			zoomOutAt(this.centerX, this.centerY, immediate);
		}
	}

	private void zoomAt(float x, float y, double factor, boolean immediate) {
		stopAutoPan();
		if (mapSurface.zoomAt(factor, x, y, immediate)) {
			hideCalloutIfShowing();
		}

		// The zoom listener's preAction fires at once. Its postAction waits for the animation to
		// finish, and pendingAction carries the zoom until then.
		if (this.zoomListener != null) {
			this.pendingAction = true;
			pendingPivotX = x;
			pendingPivotY = y;
			pendingScale = factor;
			this.zoomListener.preAction(x, y, factor);
		}
	}

	/**
	 * hide the Callout if it's showing On the UI thread or post it
	 */
	private void hideCalloutIfShowing() {
		if (this.callout != null && this.callout.isShowing()) {
			// Views may only be touched on the main thread. Callers on other threads have the hide
			// posted instead.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				hideCallout();
			} else {
				post(new Runnable() {
					public void run() {
						hideCallout();
					}
				});
			}
		}
	}

	private void hideCallout() {
		this.callout.hide();
		// Marks the callout to be shown again once the animation finishes.
		calloutPending = true;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// Every added child, including the surface and the callout, would otherwise cover the
		// logo. Keeping the logo in front preserves its place on top.
		bringChildToFront(this.logoView);
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
	}

	<V> void loadWebMap(final UserCredentials credentials,
			final WebMapLayersTask.WebMapLayerSource layers, final V source,
			final OnMapEventListener listener) {
		//create the task!
		final WebMapLayersTask task = new WebMapLayersTask(this,layers, listener!=null && listener instanceof OnWebMapLoadListener ? (OnWebMapLoadListener)listener:null);
		// A weak reference, so the surface does not keep a finished web map task alive.
		if (mapSurface != null)
			mapSurface.pendingTaskRef = new WeakReference<WebMapLayersTask>(task);

		if (source instanceof WebMap) {
			WebMap tmp = (WebMap) source;
			// initExtent is taken from the web map before the task runs, so applyInitialView can
			// use it once the map initializes.
			this.initExtent = tmp.getInitExtent();
			task.execute(tmp);
		} else {
			try {
				WebMap.newInstance(new URL((String) source), credentials,
						new CallbackListener() {
							public void onCallback(Object wmw) {
								onWebMapLoaded((WebMap)wmw);
							}

							public void onWebMapLoaded(WebMap wmw) {
								initExtent = wmw.getInitExtent();
								task.execute(wmw);
							}

							@Override
							public void onError(Throwable throwable) {
								if (listener != null && listener instanceof OnWebMapLoadListener) {
									
									MapLoadAction<UserCredentials> action = ((OnWebMapLoadListener)listener).onWebMapLoadError(MapView.this, null, null, null, throwable,credentials);
									if(action!=null && action.getAction()!=null){
										switch(action.getAction()){
										case CONTINUE_OPEN_WITH_THE_PARAMETER:
											//try to load again
											Log.i("ArcGIS","WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
												// Retries the whole load with the credentials
												// returned by the listener. This can repeat for as
												// long as the listener keeps answering CONTINUE.
												loadWebMap(action.getParameter(), layers, source, listener);
											break;
											default:
												Log.i("ArcGIS","WebMap Action: CANCEL_OPEN");
										}
									}
								} else {
									// Without a web map load listener, the error becomes a map
									// status message posted through the handler.
									reportInitFailure(throwable);
								}
							}
						});

			} catch (MalformedURLException e) {
				reportInitFailure(e);
			}
		}
	}

	/**
	 * Ignored after recycle, so a late network error on a released map neither posts nor logs.
	 */
	void reportInitFailure(Throwable t) {
		if (!isRecycled()) {
			postStatus(OnStatusChangedListener.STATUS
					.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_WEBMAP));
			Log.e("ArcGIS", "Can not init the MapView from the given WebMap", t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = 0;
		int heightSize = 0;

		// Get the width and height of this View, including padding
		int w = widthSize + getPaddingLeft() + getPaddingRight();
		int h = heightSize + getPaddingTop() + getPaddingBottom();

		// Measure ourselves (and set our dimensions)
		setMeasuredDimension(
				resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));

		// Measure all children that are not gone
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Get our child count
		int childCount = super.getChildCount();
		// Loop through all our children
		for (int i = 0; i < childCount; i++) {
			View v = this.getChildAt(i);
			// Get the visibility. For the sake of
			// performance we check that the child
			// is NOT gone. The onMeasure() method had
			// no room for GONE children.
			if (v.getVisibility() != View.GONE) {
				// every child is placed at the padded top-left corner
				int cLeft = this.getPaddingLeft();
				int cTop = this.getPaddingTop();
				v.layout(cLeft, cTop, cLeft + v.getMeasuredWidth(), cTop
						+ v.getMeasuredHeight());
			}
		}
	}

	/**
	 * The result is "centerX centerY resolution started autoPanValue", five space-separated
	 * tokens. It is an empty string when the map is not loaded, and a missing center or resolution
	 * is written as NaN. For example, "100.0 200.0 5.0 0 0".
	 */
	public String retainState() {
		String ret = "";
		if (isLoaded()) {
			StringBuilder sbuilder = new StringBuilder();
			Point p = getCenter();
			if (p == null || p.isEmpty()) {
				sbuilder.append(Double.NaN);
				sbuilder.append(" ");
				sbuilder.append(Double.NaN);
				sbuilder.append(" ");
			} else {
				SpatialReference sr = getSpatialReference();
				if(sr!=null){
					// The center is normalized to the central meridian so a map that was wrapped
					// around restores within the valid range.
					p = (Point)GeometryEngine.normalizeCentralMeridian(p, sr);
				}
				sbuilder.append(p.getX());
				sbuilder.append(" ");
				sbuilder.append(p.getY());
				sbuilder.append(" ");

			}
			double r = getResolution();
			if (Double.isNaN(r) || r <= 0) {
				sbuilder.append(Double.NaN);
				sbuilder.append(" ");
			} else {
				sbuilder.append(r);
				sbuilder.append(" ");
			}

			if (locationManager != null && locationManager.isStarted()) {
				sbuilder.append(1);
				sbuilder.append(" ");
				sbuilder.append(locationManager.getAutoPanMode().getValue());
			} else {
				sbuilder.append(0);
				sbuilder.append(" ");
				sbuilder.append(LocationDisplayManager.AutoPanMode.OFF.getValue());
			}
			ret = sbuilder.toString();
		}
		return ret;
	}

	public void restoreState(String bundle) {
		// Null, blank or malformed strings (anything other than exactly five tokens) leave the map
		// unchanged. Non-numeric tokens throw NumberFormatException.
		if (bundle == null || bundle.trim().length() < 1)
			return;
		boolean needRefresh = false;
		String[] values = bundle.split(" ");
		if (values != null && values.length == 5) {
			double cx = Double.parseDouble(values[0]);
			double cy = Double.parseDouble(values[1]);
			double r = Double.parseDouble(values[2]);
			if (Integer.parseInt(values[3]) == 1) {
				locationManager = new LocationDisplayManager(this);
				// The stored auto-pan value is used as a position in AutoPanMode.values().
				locationManager.setAutoPanMode(LocationDisplayManager.AutoPanMode
						.values()[Integer.parseInt(values[4])]);
				locationManager.start();
			}
			if (!Double.isNaN(cx) && !Double.isNaN(cy)) {
				centerAt(new Point(cx, cy), false);
				needRefresh = true;
			}
			if (mapSurface != null && !Double.isNaN(r)) {
				mapSurface.setResolution(r, false);
				needRefresh = true;
			}
			// A restored view replaces the options with a fresh MapOptions of the same map type,
			// so later base layer loads do not move the map away from the restored center.
			if (needRefresh && this.mapOptions != null) {
				this.mapOptions = new MapOptions(this.mapOptions.mapType);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The view center is kept in pixels for the zoomin and zoomout pivots. For example, a
		// width of 481 gives centerX 240.
		this.centerX = w / 2;
		this.centerY = h / 2;
		this.viewWidth = w;
		this.viewHeight = h;
	}

	void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, boolean immediate) {
		flingMap(e1, e2, velocityX, velocityY, immediate);
	}

	private void flingMap(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, boolean immediate) {

		stopAutoPan();
		// The fling distance is the gesture duration times the velocity. For example, 200 ms at
		// 1500 px/s gives 300 px.
		float dx = (e2.getEventTime() - e1.getEventTime())
				* (velocityX / 1000f);
		float dy = (e2.getEventTime() - e1.getEventTime())
				* (velocityY / 1000f);
		boolean flingResult = false;
		if (this.mapSurface != null && !isRecycled()) {
			if (this.panListener == null) {
				flingResult = this.mapSurface.pan(dx, dy, immediate);
			} else {
				float tox = e1.getX() + dx;
				float toy = e1.getY() + dy;
				this.panListener.prePointerMove(e1.getX(), e1.getY(), tox, toy);
				flingResult = this.mapSurface.pan(dx, dy, immediate);
				this.panListener.postPointerMove(e1.getX(), e1.getY(), tox, toy);
				// A fling is reported to the pan listener as one complete move and up sequence,
				// from e1's position to e1 plus the offset.
				this.panListener.prePointerUp(e1.getX(), e1.getY(), tox, toy);
				this.panListener.postPointerUp(e1.getX(), e1.getY(), tox, toy);

			}
			if (flingResult) {
				hideCalloutIfShowing();
			}
		}
	}

	/**
	 * Start multi-touch
	 * 
	 * @param mx1st
	 *            Start x device-coordinate of the first physical pointer drag.
	 * @param my1st
	 *            Start y device-coordinate of the first physical pointer drag.
	 * @param mx2nd
	 *            Start x device-coordinate of the 2nd physical pointer drag.
	 * @param my2nd
	 *            Start y device-coordinate of the 2nd physical pointer drag.
	 */
	void beginPinch(float mx1st, float my1st, float mx2nd, float my2nd) {

		// the pinch center is the midpoint of both pointers
		touchCenterX = (mx1st + mx2nd) / 2;
		touchCenterY = (my1st + my2nd) / 2;
		if (isLoaded()) {
			if (this.pinchListener == null) {
				handlePinchCenter(touchCenterX, touchCenterY);
			} else {
				this.pinchListener.prePointersDown(mx1st, my1st, mx2nd, my2nd,
						1.0);
				handlePinchCenter(touchCenterX, touchCenterY);
				this.pinchListener.postPointersDown(mx1st, my1st, mx2nd, my2nd,
						1.0);
			}
			if (this.zoomListener != null) {
				// A scale of 1.0 marks the start of the pinch. The zoom listener's postAction
				// comes from onPinchUp.
				this.zoomListener.preAction(touchCenterX, touchCenterY, 1.0);
			}
		}
	}

	private void handlePinchCenter(float mx1st, float my1st) {
	}

	public boolean isAllowOneFingerZoom() {
		return oneFingerZoom;
	}

	public void setAllowOneFingerZoom(boolean oneFingerZoom) {
		this.oneFingerZoom = oneFingerZoom;
	}

	public boolean isAllowRotationByPinch() {
		return rotateWithPinch;
	}

	public void setAllowRotationByPinch(boolean rotateWithPinch) {
		this.rotateWithPinch = rotateWithPinch;
	}

	void onPinchMove(float xCurrent1st, float yCurrent1st, float xCurrent2nd,
			float yCurrent2nd, float scale, double rotationAngle,
			boolean immediate) {
		if (mapSurface != null) {
			touchCenterX = (xCurrent1st + xCurrent2nd) / 2f;
			touchCenterY = (yCurrent1st + yCurrent2nd) / 2f;
		}
		if (isLoaded()) {
			if (this.pinchListener == null) {
				applyPinch(touchCenterX, touchCenterY, scale, rotationAngle,
						immediate);
			} else {
				this.pinchListener.prePointersMove(xCurrent1st, yCurrent1st,
						xCurrent2nd, yCurrent2nd, scale);
				applyPinch(touchCenterX, touchCenterY, scale, rotationAngle,
						immediate);
				this.pinchListener.postPointersMove(xCurrent1st, yCurrent1st,
						xCurrent2nd, yCurrent2nd, scale);
			}
		}
	}

	private void applyPinch(float x, float y, float newScale,
			double rotationAngle, boolean immediate) {
		stopAutoPan();
		// Rotation follows the pinch only for immediate moves with rotateWithPinch enabled. Both
		// zoom and rotation pivot on the stored touch center, not on x and y.
		if (immediate && rotateWithPinch) {
			mapSurface.zoomAt(newScale, touchCenterX, touchCenterY, false);
			mapSurface
					.setOrientationAt(mapSurface.getOrientation()
							+ rotationAngle, touchCenterX, touchCenterY, false);
		} else {
			mapSurface.zoomAt(newScale, touchCenterX, touchCenterY, false);
		}
	}

	void rotate(float rotationAngle) {
		stopAutoPan();

		Point p = toScreenPoint(getCenter());
		if (this.isLoaded() && p != null
				&& mapSurface.zoomAt(rotationAngle, (float) p.getX(),
						(float) p.getY(), false))
			hideCalloutIfShowing();
	}

	void onPinchUp(float mx1st, float my1st, float mx2nd, float my2nd,
			float scale) {
		if (isLoaded()) {
			if (this.pinchListener == null) {
				settlePinch(touchCenterX, touchCenterY, scale);
			} else {
				this.pinchListener.prePointersUp(mx1st, my1st, mx2nd, my2nd,
						scale);
				settlePinch(touchCenterX, touchCenterY, scale);
				this.pinchListener.postPointersUp(mx1st, my1st, mx2nd, my2nd,
						scale);
			}
			if (this.zoomListener != null) {
				this.zoomListener.postAction(touchCenterX, touchCenterY, scale);
			}
		}
		// The touch center is reset so a later pinch does not start from an old pivot.
		touchCenterX = 0;
		touchCenterY = 0;
	}

	private void settlePinch(float x, float y, float scale) {
	}

	/**
	 * 
	 * @return null if map is not initialized yet.
	 */
	public Point getCenter() {
		return this.isLoaded() ? mapSurface.getMapAnchor() : null;
	}

	public double getResolution() {
		return this.isLoaded() ? mapSurface.getResolution() : Double.NaN;
	}

	public void setResolution(double r) {
		if (!Double.isNaN(r) && mapSurface != null) {
			stopAutoPan();
			if (mapSurface.setResolution(r, true)) {
				hideCalloutIfShowing();
			}
		}
	}

	/**
	 * 
	 * @return null if map is not initialized yet.
	 */
	public SpatialReference getSpatialReference() {
		return this.isLoaded() ? mapSurface.getSpatialReference() : null;
	}

	/**
	 * Removes the child layer by the specified layer reference
	 * 
	 * @param layer
	 *            Layer reference
	 */
	public void removeLayer(Layer layer) {
		if (mapSurface != null) {
			int pos = mapSurface.layers.indexOf(layer);
			// Removing a layer that is not on the map throws instead of doing nothing silently.
			if (pos < 0)
				throw new RuntimeException(
						"The layer is not a sub-layer of the current map.");
			mapSurface.removeLayer(pos);
			updateLogoVisibility();
		}
	}

	/**
	 * 
	 * Adds a layer to layer list at the end.
	 * 
	 * @param layer
	 *            Layer to add.{@link Layer}
	 * 
	 * @return -1 if the layer was not added; the result of adding it otherwise.
	 */
	public int addLayer(Layer layer) {
		return addLayer(layer, -1);
	}

	/**
	 * 
	 * Adds layers to layer list at the end.
	 * 
	 * @param layers
	 *            {@link Layer}
	 */
	public void addLayers(Layer[] layers) {
		if(layers!=null)
		for (Layer layer : layers) {
			addLayer(layer);
		}
	}

	/**
	 * 
	 * Adds a layer to layer list at the given index.
	 * 
	 * @param layer
	 *            Layer to add.
	 * 
	 * @param layerIndex
	 *            Index at which layer is added.
	 * 
	 * @return -1 if the layer was not added; the result of adding it otherwise.
	 */
	public int addLayer(Layer layer, int layerIndex) {
		int layerID = -1;
		if (mapSurface != null && layer != null) {
			if (layer instanceof TiledServiceLayer) {
				TiledServiceLayer sl = (TiledServiceLayer) layer;
				// The index in the cache name is the layer count before insertion, not layerIndex.
				// A layer inserted at 0 is still named after the current count.
				sl.setCachePath(tileCachePath(getContext(), sl,
						mapSurface.nativeMapHandle, mapSurface.getLayers().length));
			}

			layerID = mapSurface.addLayer(layer, layerIndex);
			// It doesn't matter whether the layer is initialized or not, if it's a BingMapsLayer, we show the BingLogo
			 updateBingLogo(layer);
		}
		return layerID;
	}

	/**
	 * Removes the child layer by the specified position in the array of layers
	 */
	public void removeLayer(int index) {
		if (mapSurface != null) {
			mapSurface.removeLayer(index);
			updateLogoVisibility();
		}
	}
	
	/**
	 * Removes all the sub-layers from the current map.
	 */
	public void removeAll(){
		if (mapSurface != null) {
			mapSurface.removeAllLayers();
			if (logoView != null)
				logoView.setBingLogo(false, null);
		}
	}

	private void updateLogoVisibility() {
		// update the visibility bing logo
		Layer[] layers = this.getLayers();
		// The Bing logo is removed only when layers remain and none of them is a BingMapsLayer.
		// removeAll clears the logo itself.
		if (layers != null && layers.length > 0) {
			boolean shouldDisappear = true;
			for (final Layer l : layers) {
				if (l instanceof BingMapsLayer) {
					shouldDisappear = false;
					break;
				}
			}
			if (shouldDisappear && logoView != null) {
				logoView.setBingLogo(false, null);
			}
		} else {
			return;
		}
	}

	/**
	 * Returns the layer within the given URL of the layer.
	 */
	public Layer getLayerByURL(String layerURL) {
		Layer layer = null;

		if (mapSurface != null) {
			for (Layer tmp : this.mapSurface.layers) {
				String tmpUrl = tmp.getUrl();
				if (tmpUrl != null && tmpUrl.equals(layerURL)) {
					layer = tmp;
					break;
				}
			}
		}
		return layer;
	}

	/**
	 * Returns the layer with the given layer ID.
	 */
	public Layer getLayerByID(long layerID) {
		Layer layer = null;
		if (mapSurface != null) {
			// ID 0 is treated as "no layer". Such a query returns null, and layers with ID 0 are
			// skipped.
			if (layerID == 0L)
				return layer;

			for (Layer tmp : getLayers()) {
				long id = tmp.getID();

				if (id == 0L)
					continue;

				// Found it?
				if (id == layerID) {
					layer = tmp;
					break;
				}

				// Is it a group layer?
				if (tmp instanceof GroupLayer) {
					// Search sub-layers
					layer = ((GroupLayer) tmp).getLayerByID(layerID);
					if (layer != null) {
						break;
					}
				}
			}
		}

		return layer;
	}

	/**
	 * Returns the layers of the map.
	 */
	public Layer[] getLayers() {
		return mapSurface == null ? null : mapSurface.getLayers();
	}

	/**
	 * Return the layer in a given position in layer list
	 * 
	 * @param position
	 */
	public Layer getLayer(int position) {
		return mapSurface == null ? null : mapSurface.layers.get(position);
	}

	/** set style for the empty map */
	public void setMapBackground(int topColor, int bottonColor, float alpha,
			float blur) {
		if (mapSurface != null)
			mapSurface.setBackground(topColor, bottonColor, alpha, blur);
	}

	/** init the MapView on a given initial envelop and spatial reference */
	private boolean applyExtent(SpatialReference sr, Envelope initialBoundary) {
		return mapSurface == null || sr == null || initialBoundary == null ? false
				: mapSurface.setSpatialReference(sr, initialBoundary);
	}

	/**
	 * return the current displayed area as a polygon
	 */
	public Polygon getExtent() {
		return mapSurface != null ? mapSurface.getQueryExtent() : null;
	}

	/**
	 * return the boundary of of the entire world to which the map can navigate.
	 */
	public Envelope getMaxExtent() {
		return mapSurface != null ? mapSurface.getMaxExtent() : null;
	}

	/**
	 * @Deprecated use {@link #getMaxExtent()}
	 * 
	 * @return the boundary of navigation
	 */
	@Deprecated
	public Envelope getMapBoundaryExtent() {
		return mapSurface != null ? mapSurface.getMaxExtent() : null;
	}

	/**
	 * set the max extent of the map
	 * 
	 * @param maxExtent
	 */
	public void setMaxExtent(Envelope maxExtent) {
		if (mapSurface != null)
			mapSurface.setMaxExtent(maxExtent);
	}

	/**
	 * Centres the map on a given geometry and zooms in if necessary to fit it
	 */
	public void setExtent(Geometry geometry) {
		setExtent(geometry, 0);
	}

	/**
	 * Centres the map on a given geometry, pad it on each side by a given
	 * amount, and zooms in if necessary to fit it appropriately in the view
	 * 
	 * @param geometry
	 *            Geometry
	 * @param padding
	 *            Provides margin on each side of mapview when framing envelope
	 *            (in device independent pixels).
	 */
	public void setExtent(Geometry geometry, int padding) {
		setExtent(geometry, padding, true);
	}

	public void setExtent(Geometry geometry, int padding, boolean immediate) {
		if (mapSurface != null) {
			stopAutoPan();
			if(mapSurface.zoomToGeometry(geometry, padding, immediate)){
				hideCalloutIfShowing();
			}
		}
	}

	/**
	 * Centres the map on the given point and zoom the map by the given factor
	 * 
	 * @param toScrnPoint
	 *            The point to center
	 * @param factor
	 *            Number greater than zero
	 */
	public void zoomTo(Point toScrnPoint, float factor) {
		stopAutoPan();
		if (isLoaded()) {
			double res = getResolution();
			// factor divides the resolution, so 2 zooms in twice as far. Before the map loads,
			// only the center is applied.
			if (!Double.isNaN(res) && res > 0
					&& mapSurface.setAnchorResolution(toScrnPoint, res/factor, true)) {
				hideCalloutIfShowing();
			}
		} else {
			centerAt(toScrnPoint, false);
		}
	}

	/**
	 * Centres the map at the given point.
	 * 
	 * @param pt
	 *            Point
	 * @param immediate
	 *            enable or disable animation
	 */
	public void centerAt(Point pt, boolean immediate) {
		if (this.mapSurface != null) {
			stopAutoPan();
			if (this.mapSurface.setMapAnchor(pt, immediate)) {
				hideCalloutIfShowing();
			}
		}
	}

	/**
	 * Centers the map on the given coordinate in WGS 84 longitude and latitude.
	 * 
	 * @param latitude
	 *            the latitude value in DD format
	 * @param longitude
	 *            the longitude value in DD format
	 * @param immediate
	 *            enable or disable animation
	 */
	public void centerAt(double latitude, double longitude, boolean immediate) {
		SpatialReference thisSR = getSpatialReference();
		//if the SR is null, return immediately, otherwise
		if(thisSR==null)
			return;
		
		Point pt;
		// Coordinates are projected from longitude/latitude unless the map is already WGS 84.
		// Nothing happens before the spatial reference exists.
		if (!thisSR.isWGS84())
			pt = (Point) GeometryEngine.project(longitude, latitude,getSpatialReference());
		else
			pt = new Point(longitude, latitude);
		centerAt(pt, immediate);
	}

	/**
	 * Centers the map on the point specified by latitude and longitude
	 * coordinates and zooms the map by a given factor.
	 * 
	 * @param latitude
	 *            the latitude value in DD format
	 * @param longitude
	 *            the longitude value in DD format
	 * @param factor
	 *            the zoom factor
	 */
	public void centerAndZoom(double latitude, double longitude, float factor) {
		double res = getResolution();

		// Looks for the first tiled base layer and treats factor as a level of detail, clamped to
		// the last level. Only when no tiled base layer exists is factor used to multiply the
		// resolution.
		if (!Double.isNaN(res) && factor > 0 && !Double.isNaN(res) && res > 0) {
			Layer[] layers = getLayers();
			for (Layer layer : layers) {
				if (layer.isWebMapBaselayer()
						&& layer instanceof TiledServiceLayer) {
					TiledServiceLayer tsl = (TiledServiceLayer) layer;
					int totalLevelOfDetails = tsl.getTileInfo().getLevels();
					int level = (int) factor > totalLevelOfDetails - 1 ? totalLevelOfDetails - 1
							: (int) factor;
					centerLayerAt(tsl, latitude, longitude, level);
					return;
				}
			}
			// the map doesn't contain base map layer, then use the old
			// algorithm
			this.centerAt(latitude, longitude, true);
			this.setResolution(this.getResolution() * factor);
		}
	}

	/**
	 * Converts the specified point on the map to the corresponding point on the
	 * screen.
	 */
	public Point toScreenPoint(Point mapPoint) {
		return mapSurface == null || mapPoint == null ? null : mapSurface
				.toScreenPoint(mapPoint);
	}

	/**
	 * Converts the specified point on the Screen to the corresponding point in
	 * the map.
	 */
	public Point toMapPoint(Point screen) {
		return mapSurface == null || screen == null ? null : mapSurface
				.toMapPoint(screen);
	}

	/**
	 * Converts the specified point on the Screen to the corresponding point in
	 * the map.
	 */
	public Point toMapPoint(float x, float y) {
		return mapSurface == null ? null : mapSurface.screenToMap(x, y);
	}

	/**
	 * Returns the scale of the map; returns 0 if the map has no surface.
	 */
	public double getScale() {
		return mapSurface == null ? 0f : mapSurface.getScale();
	}

	/**
	 * 
	 * Zooms the map to the given scale.
	 * 
	 * @param scale
	 *            The map scale
	 */
	public void setScale(double scale) {
		setScale(scale, true);
	}

	/**
	 * 
	 * Zooms the map to the given scale.
	 * 
	 * @param scale
	 *            The map scale
	 * @param immediate
	 *            enable or disable animation
	 */
	public void setScale(double scale, boolean immediate) {
		if (!Double.isNaN(scale) && mapSurface != null) {
			stopAutoPan();
			if (mapSurface.setScale(scale, immediate)) {
				hideCalloutIfShowing();
			}
		}
	}

	/**
	 * 
	 * @return The OnZoomListener for this MapView
	 */
	public OnZoomListener getOnZoomListener() {
		return zoomListener;
	}

	/**
	 * 
	 * @param onZoomListener
	 *            The OnZoomListener for this MapView
	 */
	public void setOnZoomListener(OnZoomListener onZoomListener) {
		this.zoomListener = onZoomListener;
	}

	/**
	 * 
	 * @return The OnPanListener for this MapView
	 */
	public OnPanListener getOnPanListener() {
		return panListener;
	}

	/**
	 * 
	 * @param onPanListener
	 *            The OnPanListener for this MapView
	 */
	public void setOnPanListener(OnPanListener onPanListener) {
		this.panListener = onPanListener;
	}

	/**
	 * 
	 * @return The OnLongPressListener for this MapView
	 */
	public OnLongPressListener getOnLongPressListener() {
		return longPressListener;
	}

	/**
	 * 
	 * @param onLongPressListener
	 *            The OnLongPressListener for this MapView
	 */
	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		this.longPressListener = onLongPressListener;
	}

	/**
	 * 
	 * @return The OnPinchListener for this MapView
	 */
	public OnPinchListener getOnPinchListener() {
		return pinchListener;
	}

	/**
	 * 
	 * @param onPinchListener
	 *            The OnPinchListener for this MapView
	 */
	public void setOnPinchListener(OnPinchListener onPinchListener) {
		this.pinchListener = onPinchListener;
	}

	/**
	 * 
	 * @return The onTapListener for this MapView
	 */
	public OnSingleTapListener getOnSingleTapListener() {
		return singleTapListener;
	}

	/**
	 * 
	 * @param onTapListener
	 *            The onTapListener for this MapView
	 */
	public void setOnSingleTapListener(OnSingleTapListener onTapListener) {
		this.singleTapListener = onTapListener;
	}

	/**
	 * 
	 * @return The OnStatusChangedListener for this MapView
	 */
	public OnStatusChangedListener getOnStatusChangedListener() {
		return statusListener;
	}

	/**
	 * Sets the listener receive and handle events fired when status of a MapView
	 * Changes.
	 * 
	 * @param onStatusChangedListener
	 *            The OnStatusChangedListener for this MapView
	 */
	public void setOnStatusChangedListener(
			OnStatusChangedListener onStatusChangedListener) {
		this.statusListener = onStatusChangedListener;
	}

	void postStatus(OnStatusChangedListener.STATUS status) {
		Message postMes = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("status", status.getValue());
		postMes.setData(data);
		postMes.obj = MapView.this;
		handler.sendMessage(postMes);
	}

	/**
	 * return true if the MapView is loaded.
	 */
	public boolean isLoaded() {
		return mapSurface == null ? false : mapSurface
				.isSpatialReferenceReady();
	}

	/**
	 * Returns false and marks the callout as pending while the map still needs
	 * to be redrawn; true otherwise.
	 */
	boolean deferIfAnimating() {
		boolean canRunCallout = true;

		boolean isCalc = mapSurface == null ? false : mapSurface
				.getNeedsRedraw();
		if (isCalc)
			calloutPending = true;
		// Returns false while the surface still needs a redraw. In that case the callout is
		// flagged so onAnimationFinished shows it later.
		canRunCallout = !isCalc;

		return canRunCallout;
	}

	/**
	 * 
	 * @return The location manager for this MapView
	 */
	public LocationDisplayManager getLocationDisplayManager() {
		if (this.locationManager == null) {
			this.locationManager = new LocationDisplayManager(this);
		}
		return this.locationManager;
	}

	/**
	 * Return a callout that can be used to show content on map.
	 */
	public Callout getCallout() {
		if (this.callout == null) {
			this.callout = new Callout(this);
			this.addView(callout.calloutView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}
		return this.callout;
	}

	public void recycle() {
		if (this.locationManager != null)
			this.locationManager.shutdown();

		if (mapSurface != null)
			mapSurface.finalize();
	}

	/**
	 * set the rotation angle
	 * 
	 * @param degrees
	 *            the degree is in the range of [0, 360)
	 */
	public void setRotationAngle(double degrees) {
		setRotationAngle(degrees, true);
	}

	/**
	 * set the rotation angle
	 * 
	 * @param degrees
	 *            the degree is in the range of [0, 360)
	 * @param immediate
	 *            boolean to enable or disable animation
	 */
	public void setRotationAngle(double degrees, boolean immediate) {
		this.rotationAngle = degrees;
		if (mapSurface != null && !isRecycled()
				&& mapSurface.setOrientation(degrees, immediate)) {
			hideCalloutIfShowing();
		}
	}

	public void setRotationAngle(double degrees, Point mapPoint,
			boolean immediate) {
		this.rotationAngle = degrees;

		if (mapSurface != null) {
			double dx = getRotationAngle();
			// Without animation, or before loading, the center and angle are set directly. The
			// angle is also stored for restoreInitialExtent.
			if ((!immediate) || (!isLoaded())) {
				centerAt(mapPoint, false);
				setRotationAngle(degrees, false);
			} else {
				// Changes below 0.01 degrees count as no rotation, so only the center is animated.
				if (Math.abs(dx - degrees) > 0.01d) {
					Point currentCTR = getCenter();
					if (currentCTR != null && !currentCTR.isEmpty()
							&& mapSurface != null && !isRecycled()) {
						centerAt(mapPoint, true);
						setRotationAngle(degrees);
					}
				} else {
					centerAt(mapPoint, true);
				}
			}
		}
	}

	/**
	 * set the rotation angle at the pivot
	 * 
	 * @param degrees
	 *            the degree is in the range of [0, 360)
	 * @param pivotX
	 * @param pivotY
	 */
	public void setRotationAngle(double degrees, float pivotX,
			float pivotY) {
		this.rotationAngle = degrees;
		if (mapSurface != null
				&& mapSurface.setOrientationAt(degrees, pivotX, pivotY, true)) {
			hideCalloutIfShowing();
		}
	}

	public double getRotationAngle() {
		return mapSurface == null ? 0f : mapSurface.getOrientation();
	}

	/** Pauses when the application is paused */
	public void pause() {
		if (locationManager != null && locationManager.isStarted())
			locationManager.pause();

		if (mapSurface != null && mapSurface.isSpatialReferenceReady()) {
			// Pause animation, rendering and load task
			mapSurface.pause(false);
		}
	}

	/** Resumes after a pause */
	public void unpause() {
		if (locationManager != null && locationManager.isStarted())
			locationManager.resume();

		if (mapSurface != null && mapSurface.isSpatialReferenceReady()) {
			mapSurface.resume();
		}
	}

	/** Zoom to scale around map point */
	public void zoomToScale(Point mapPoint, double scale) {
		if (!Double.isNaN(scale) && mapSurface != null) {
			stopAutoPan();
			if (mapSurface.setScaleAt(scale, mapPoint)) {
				hideCalloutIfShowing();
			}
		}
	}

	/** Zoom to resolution around map point */
	public void zoomToResolution(Point mapPoint, double resolution) {
		this.centerAt(mapPoint, true);
		this.setResolution(resolution);
	}

	/**
	 * applies the center and zoom level supplied in MapOptions
	 * @param tmpMapLayer
	 */
	private void applyInitialCenter(TiledServiceLayer tmpMapLayer) {
		if (mapOptions != null && !mapOptions.centerDisabled) {
			int totalLevelOfDetails = tmpMapLayer.getTileInfo().getLevels();
			// The zoom level is clamped to the layer's last level of detail. For example, level 25
			// with 20 levels becomes 19.
			int zoomLevel = mapOptions.zoomLevel > totalLevelOfDetails - 1 ? totalLevelOfDetails
					- 1 : mapOptions.zoomLevel;
			centerLayerAt(tmpMapLayer, mapOptions.centerX,
					mapOptions.centerY, zoomLevel);

		}
	}

	private void centerLayerAt(TiledServiceLayer tmpMapLayer, double latitude,
			double longitude, int zoomLevel) {
		// Centering takes latitude and longitude in WGS 84, builds the point as (longitude,
		// latitude) and projects it into the map's spatial reference.
		Point mapLocation = (Point) GeometryEngine.project(new Point(longitude,
				latitude), SpatialReference.create(SpatialReference.WKID_WGS84),
				getSpatialReference());
		this.centerAt(mapLocation, false);
		double zoomres = tmpMapLayer.getTileInfo().getResolutions()[zoomLevel];
		this.setResolution(zoomres);
	}

	/**
	 * apply the initial view to the map when map is initialized
	 */
	void applyInitialView() {
		restoreInitialExtent();
	}

	/** initialize the MapView on the given envelop */
	private void restoreInitialExtent() {
		if (mapSurface != null) {

			// handle rotation angle
			int angle = (int) rotationAngle;
			if (angle != 0)
				mapSurface.setOrientation(rotationAngle, false);

			// handle extent
			Envelope initialBoundary = this.initExtent;
			if (initialBoundary != null && !initialBoundary.isEmpty()) {

				Envelope wgsBounds = initialBoundary;
				SpatialReference sr = mapSurface.getSpatialReference();
				// The initial extent is treated as WGS 84 (WKID 4326) and projected only when the
				// map uses another spatial reference.
				if (sr != null && sr.getID() != 4326) {
					wgsBounds = (Envelope) GeometryEngine.project(wgsBounds,
							SpatialReference.create(4326), sr);
				}
				if (wgsBounds != null && !wgsBounds.isEmpty()) {
					Point newCtr = wgsBounds.getCenter();
					// The resolution spreads the extent's width across the view's pixel width. For
					// example, 10000 map units over 500 px gives 20 units per pixel.
					double newResolution = wgsBounds.getWidth() / this.viewWidth;
					mapSurface.setAnchorResolution(newCtr, newResolution, false);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (locationManager != null && locationManager.isStarted())
			locationManager.stop();

		super.onDetachedFromWindow();

		// Feature layers are cleared and KML layers hidden only after loading. The loop holds the
		// layers lock so the list cannot change during it.
		if (mapSurface.isSpatialReferenceReady()) {
			synchronized (mapSurface.layers) {
				for (Layer layer : mapSurface.layers) {
					if (layer instanceof ArcGISFeatureLayer) {
						((ArcGISFeatureLayer) layer).clear();
					}
					if (layer instanceof KMLLayer) {
						hideKmlLayer((KMLLayer) layer);
					}
				}
			}
		}
	}

	/**
	 * Hides nested KML sub-layers recursively, at any depth.
	 */
	private void hideKmlLayer(KMLLayer kmlLayer) {
		kmlLayer.setVisible(false);

		if(kmlLayer.getLayers()!= null && kmlLayer.getLayers().length> 0) {
			Layer[] subLayers = kmlLayer.getLayers();
			for(Layer subLayer: subLayers) {
				if(subLayer instanceof KMLLayer) {
					hideKmlLayer((KMLLayer) subLayer);
				}
			}
		}
	}

	@Deprecated
	public double getMinResolution() {
		return mapSurface.getMinResolution();
	}

	@Deprecated
	public void setMinResolution(double minResolution) {
		mapSurface.setMinResolution(minResolution);
	}

	@Deprecated
	public double getMaxResolution() {
		return mapSurface.getMaxResolution();
	}

	@Deprecated
	public void setMaxResolution(double maxResolution) {
		mapSurface.setMaxResolution(maxResolution);
	}

	public Grid getGrid() {
		return grid;
	}

	void updateBingLogo(final Layer layer) {
		if ((layer == null) || !(layer instanceof BingMapsLayer))
			return;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					logoView.setBingLogo(true, (BingMapsLayer) layer);
				}
			});
		}
	}

	/**
	 * By default, ESRI logo presents. You can use this method to show or hide
	 * it.
	 * 
	 * @param logoVisible
	 */
	public void setEsriLogoVisible(final boolean logoVisible) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					logoView.setLogoVisible(logoVisible);
				}
			});
		}
	}

	/**
	 * Get the Bitmap of the received areas
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public Bitmap getDrawingMapCache(float x, float y, int width, int height) {
		// A negative origin or a non-positive size returns null. The requested area is then
		// clipped to the view.
		if ((x < 0) || (y < 0) || (width <= 0) || (height <= 0)) {
			return null;
		}
			
		// 1. Get the screen size bitmap.
		Bitmap screenBitmap = this.mapSurface.renderToBitmap(0, 0,
				this.getWidth(), this.getHeight());

		if (screenBitmap == null) {
			return null;
		}

		// 2. ensure the parameters are in safe range
		int validWidth = width;
		int validHeight = height;
		// For example, width 500 at x 300 in a 600-pixel-wide view is clipped to 300.
		if (width > (this.getWidth() - x))
			validWidth = (int) (this.getWidth() - x);

		if (height > (this.getHeight() - y))
			validHeight = (int) (this.getHeight() - y);

		if ((validWidth <= 0) || (validHeight <= 0)){
			return null;
		}

		return Bitmap.createBitmap(screenBitmap, (int) x, (int) y, validWidth,
				validHeight);

	}

	public void setShowMagnifierOnLongPress(boolean enable) {
		// init when needed
		if (!magnifierLoaded && enable) {
			magnifierLoaded = true;
			initMagnifier();
		}
		magnifierOnLongPress = enable;
	}

	public boolean isShowMagnifierOnLongPress() {
		return magnifierOnLongPress;
	}

	public void setAllowMagnifierToPanMap(boolean enable) {
		// init when needed
		if (!magnifierLoaded && enable) {
			magnifierLoaded = true;
			initMagnifier();
		}
		magnifierPan = enable;
	}

	public boolean isRecycled() {
		boolean isRcled = true;
		try {
			// Any failure while checking counts as recycled, so callers treat the map as released.
			isRcled = (mapSurface == null || mapSurface.releasing.get());
		} catch (Exception e) {
		}
		return isRcled;
	}

	/**
	 * Enable or disable wrap around feature.
	 * 
	 * @param enable
	 */
	public void enableWrapAround(boolean enable) {
		if (mapSurface != null) {
			mapSurface.setWrapAround(enable);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// recycle runs in the finally block even if super.finalize throws.
			recycle();
		}
	}

	/**
	 * Generate a symbol image swatch for symbol within this map.
	 * 
	 * @param symbol
	 * @param geometry
	 * @param desiredWidth
	 * @param desiredHeight
	 * @param spacing
	 * @return the symbol image.
	 * @throws UnsupportedOperationException
	 *             if the map has no surface
	 */
	@Deprecated
	public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int desiredWidth,
			int desiredHeight, int spacing) {

		if (mapSurface != null) {
			return mapSurface.createSymbolSwatch(symbol, geometry, desiredWidth, desiredHeight,
					spacing);
		} else {
			throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
		}
	}

	/**
	 * Generate an array of symbol image swatches for the array of symbols
	 * provided within this map
	 * 
	 * @param symbols
	 * @param geometrys
	 * @param desiredWidth
	 * @param desiredHeight
	 * @param spacing
	 * @return the symbol image array.
	 * @throws UnsupportedOperationException
	 *             if the map has no surface
	 */
	@Deprecated
	public Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geometrys, int desiredWidth,
			int desiredHeight, int spacing) {

		if (mapSurface != null) {
			return mapSurface.createSymbolSwatches(symbols, geometrys, desiredWidth, desiredHeight,
					spacing);
		} else {
			throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
		}
	}

	private void initMagnifier() {
		try {

			// initialize the native magnifier
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			Bitmap bitmap_mask = BitmapFactory.decodeStream(getClass()
					.getResourceAsStream("/com/esri/android/map/" + "res/MagnifierMask.png"),//$NON-NLS-1$//$NON-NLS-2$
					null, options);
			Bitmap bitmap_image = BitmapFactory.decodeStream(getClass()
					.getResourceAsStream("/com/esri/android/map/" + "res/Magnifier.png"),//$NON-NLS-1$//$NON-NLS-2$
					null, options);
			
			// for high res screen, we use high res version
			if(dm.densityDpi>=DisplayMetrics.DENSITY_XHIGH){//xhdpi or higher dpi, we'll use high resolution version 
				bitmap_mask = BitmapFactory.decodeStream(getClass()
						.getResourceAsStream("/com/esri/android/map/" + "res/MagnifierMask@2x.png"),//$NON-NLS-1$//$NON-NLS-2$
						null, options);
				bitmap_image = BitmapFactory.decodeStream(getClass()
						.getResourceAsStream("/com/esri/android/map/" + "res/Magnifier@2x.png"),//$NON-NLS-1$//$NON-NLS-2$
						null, options);
			}

			if (mapSurface != null && bitmap_mask != null
					&& bitmap_image != null)
				mapSurface.initMagnifier(bitmap_mask, bitmap_image);
			else {
				Log.e("ArcGIS", "fail to initialize Map magnifier.");
			}
		} catch (Exception ex) {
			Log.e("ArcGIS", "fail to initialize Map magnifier.");
		}
	}

	/** Offset layers, used by the magnifier */
	void offsetLayers(float x, float y) {
		if (null != mapSurface)
			mapSurface.displayMagnifierAt(x, y);
	}

	/** Hides the magnifier */
	void cancelAnimation() {
		if (mapSurface != null)
			mapSurface.toggleMagnifier(false);
	}

	void setLoadingPaused(boolean paused) {
		if (mapSurface != null)
			mapSurface.setInteracting(paused);
	}

	/** Set mapOptions to the MapView if it's newer **/
 	public boolean setMapOptions(MapOptions newOptions) {
		boolean succeed = false;
		// only apply MapOptions when the map is loaded.
		if (isLoaded() && newOptions != null && newOptions.mapType != null
			&& getSpatialReference().getID() == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE) {
			this.mapOptions = newOptions;
			
			// first, remove all the basemaps
			for (Layer l : getLayers()) {
				if (l.isWebMapBaselayer()) {
					removeLayer(l);
				}
			}

			// then add the basemaps
			applyMapOptions();
			succeed = true;
		}
		return succeed;
	}
 	
 	public void setMaxScale(double maxScale) {
 		if(mapSurface != null && maxScale > 0) {
 			mapSurface.setMaxScale(maxScale);
 		}
 	}
 	
 	public double getMaxScale() {
 		return mapSurface != null ? mapSurface.getMaxScale() : 0;
 	}
 	
 	public void setMinScale(double minScale) {
 		if(mapSurface != null && minScale > 0) {
 			mapSurface.setMinScale(minScale);
 		}
 	}
 	
 	public double getMinScale() {
 		return mapSurface != null ? mapSurface.getMinScale() : 0;
 	}
 	

	/** Helper used for building credentials **/
	private UserCredentials buildCredentials(String username, String password) {
		UserCredentials credentials = null;
		// An empty username gives null credentials, which means an anonymous request.
		if (!StringUtil.isEmpty(username)) {
			credentials = new UserCredentials();
			credentials.setUserAccount(username, password);
		}
		return credentials;
	}
	
	private void stopAutoPan() {
		// Any user-driven navigation turns off location auto-pan so the map is not pulled back.
		if (locationManager != null && locationManager.isStarted()
				&& locationManager.getAutoPanMode() != LocationDisplayManager.AutoPanMode.OFF) {
			locationManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
		}
	}
	
	/**
	 * Switch MapView's base map with the same spatial reference to the given base map.
	 * @param basemap
	 * @param portal
	 * @param listener
	 */
	public Future<Boolean> switchBaseMap(final BaseMap basemap,final Portal portal, final OnBaseMapSwitchListener listener) {
		
		if (!isLoaded())
			throw new IllegalStateException(BASEMAP_NOT_READY_MESSAGE);
		
		// Only one basemap switch runs at a time. Starting a new one interrupts the previous task.
		if (basemapSwitchTask != null) {
			basemapSwitchTask.cancel(true);
		}

		basemapSwitchTask = SharedExecutors.fixedPool.submit(new Callable<Boolean>(){
			@Override
			public Boolean call() throws InterruptedException, ExecutionException {
				try {
					// The interrupt checks let a switch that was cancelled stop before it touches
					// the map.
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();
					if (basemap != null && basemap.getBaseMapLayers() != null && !basemap.getBaseMapLayers().isEmpty()) {	
						
						BaseMapLayerLoader loader = new BaseMapLayerLoader(null,MapView.this,portal,false, listener);
						
						List<WebMapLayer> tiledLayers = new ArrayList<WebMapLayer>();
						List<WebMapLayer> nontiledLayers = new ArrayList<WebMapLayer>();
						
						for(WebMapLayer l : basemap.getBaseMapLayers()){
							// Reference layers are loaded separately and end up on top of all
							// other layers.
							if (l.isReference())
								nontiledLayers.add(l);
							else
								tiledLayers.add(l);
						}
						
						final List<Layer> layers = loader.loadLayers(tiledLayers);
						if (!layers.isEmpty()) {
							Layer firstLayer = layers.get(0);
							// Blocks the worker until the first tiled layer initializes, so its
							// spatial reference can be compared.
							firstLayer.waitForInitialized();
							SpatialReference firstSR = firstLayer.getDefaultSpatialReference();
							SpatialReference previousSR = MapView.this.getSpatialReference();
							//if the spatial reference of the new base map is different from the current base map,
							//the base map will fail to load
							if (firstSR == null || !firstSR.equals(previousSR)) {
								firstLayer.statusHandler=MapView.this.handler;
								final OnStatusChangedListener.EsriStatusException e = new OnStatusChangedListener.EsriStatusException(OnStatusChangedListener.EsriStatusException.SPATIAL_REFERENCE_INVALID);
								firstLayer.changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED.getValue(), e));
								if (listener != null)
									listener.onBaseMapSwitchCompleted(basemap, e);
								return false;
							}
						}
						final List<Layer> nonTiledLayers = loader.loadLayers(nontiledLayers);
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedException();
						// Layer changes happen on the handler's thread. Until this runnable runs,
						// the old basemap stays in place.
						handler.post(new Runnable() {
							@Override
							public void run() {
								final Layer[] currentLayers=MapView.this.getLayers();
								if(currentLayers!=null)
								for(Layer l : currentLayers){
									if(l.isWebMapBaselayer())
										MapView.this.removeLayer(l);
								}
								// Inserting at 0 in reverse order keeps the loaded order at the
								// bottom of the stack, with the first loaded layer lowest.
								for(int i=layers.size()-1;i>=0;i--){
									Layer l = layers.get(i);
									MapView.this.addLayer(l, 0);
									l.setWebMapBaselayer(true);
								}
								for(Layer l : nonTiledLayers){
									MapView.this.addLayer(l);
									l.setWebMapBaselayer(true);
								}
								if (listener != null)
									listener.onBaseMapSwitchCompleted(basemap, null);
							}
						});
						return true;
					}
				} catch (Exception e) {
					if (listener != null)
						listener.onBaseMapSwitchCompleted(basemap, e);
					// The listener is told about the error, and the exception is also rethrown so
					// the returned Future fails too.
					throw e;
				}
				return false;
			}
		});
		
		return basemapSwitchTask;
			
	}	
}
