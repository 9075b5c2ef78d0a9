package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.IOException;

/**
 * This class manages the display of the device's current location and compass
 * direction on a MapView. The LocationDisplayManager provides properties for
 * setting a location symbol, auto pan mode, and compass heading. Location
 * tracking can be started, stopped, paused, and resumed.
 * 
 */
public class LocationDisplayManager {

	private LocationTracker tracker;

	/**
	 * Determines how the map pans in response to location changes if location
	 * display is turned on. The auto pan modes include Off, Re-Center, Navigate
	 * and Compass Navigate. The default is Off.
	 * 
	 */
	public enum AutoPanMode {
		/**
		 * These numbers are the integers passed to native code. getAutoPanMode2 reads them back as
		 * indices into values(), so the value must equal the position in the declaration.
		 */
		OFF(0),
		LOCATION(1),
		NAVIGATION(2),
		COMPASS(3);

		private final int value;

		private AutoPanMode(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}
	};

	/**
	 * This interface defines a callback that can be used to tell the
	 * LocationDisplayManager if a new location fix is acceptable. This can be
	 * used if the developer wishes to use their own location filters instead of
	 * the default location filter in the LocationDisplayManager.
	 * 
	 */
	public interface LocationFilterCallback {
		/**
		 * Returning false drops the new fix, leaving the earlier fix current. This is called only
		 * once an earlier fix has been accepted.
		 */
		public boolean canApplyNewLocation(Location lastFix, Location newFix);
	}

	LocationDisplayManager(MapView mapView) {
		tracker = new LocationTracker(mapView);
	}

	/**
	 * Starts displaying the current device location on the map as well as
	 * further tracking location updates. This occurs asynchronously, so it is
	 * possible that location will not be acquired immediately upon calling this
	 * method.
	 * <p>
	 * If location services are disabled, a warning is logged and tracking is
	 * not started. If the map is not loaded yet, the start is deferred until
	 * the map has been initialized.
	 */
	public void start() {
		tracker.start2();
	}

	/**
	 * Pauses GPS tracking if the GPS is currently enabled. Use this method when
	 * tracking the current location is not required but may be desired at a
	 * later time. If the GPS is not started, then this method will have no
	 * effect.
	 * <p>
	 * Typically, this method should be called in sync with
	 * Activity.onPause(...) to conserve battery power.
	 * 
	 * @see LocationDisplayManager#resume()
	 */
	public void pause() {
		tracker.pause2();
	}

	/**
	 * Resumes GPS tracking and showing current device's location. Use this
	 * method to resume tracking the current location. If the
	 * LocationDisplayManager is not started, then this method will have no
	 * effect.
	 * <p>
	 * Typically, this method should be called in sync with
	 * Activity.onResume(...) to restore GPS tracking after it has been paused.
	 * 
	 * @see com.esri.android.map.LocationDisplayManager#pause().
	 */
	public void resume() {
		tracker.resume2();
	}

	/**
	 * Stops all location and compass tracking and displaying of the same. The
	 * device will not keep listening to location and compass until
	 * LocationDisplayManager.start() is called.
	 * 
	 * @see com.esri.android.map.LocationDisplayManager#start()
	 */
	public void stop() {
		tracker.stop2();
	}

	/**
	 * Returns the Android Location from the provider.
	 * <p>
	 * If tracking was paused, then this will return the last known location
	 * before tracking was paused.
	 * <p>
	 * LocationDisplayManager must be started before a non-null value will be
	 * returned.
	 * 
	 * @see LocationDisplayManager#start().
	 * @see LocationDisplayManager#getPoint().
	 */
	public Location getLocation() {
		return this.tracker.getLocation2();
	}

	/**
	 * Returns the current location as a Point in the spatial reference of the
	 * MapView. Returns null if no location is known.
	 * 
	 * @see LocationDisplayManager#stop()
	 * @see LocationDisplayManager#getLocation().
	 */
	public Point getPoint() {
		return this.tracker.getPoint2();
	}

	/**
	 * Returns true if the LocationDisplayManager has been started, even if the
	 * GPS is paused. Returns false if LocationDisplayManager.stop() was called
	 * or start() was not called.
	 * 
	 * 
	 * @see LocationDisplayManager#start()
	 * @see LocationDisplayManager#stop()
	 */
	public boolean isStarted() {
		return this.tracker.isStarted2();
	}

	/**
	 * Returns the current value for auto pan mode. The auto pan modes include
	 * Off, Re-Center, Navigate and Compass Navigate. The default is Off.
	 * 
	 * @return mode current value of auto pan mode
	 */
	public AutoPanMode getAutoPanMode() {
		return this.tracker.getAutoPanMode2();
	}

	/**
	 * Returns the location listener used to report location changes and
	 * location provider status. This method returns null if there is no
	 * location listener assigned.
	 * 
	 * @return the location listener.
	 */
	public LocationListener getLocationListener() {
		return this.tracker.getLocationListener2();
	}

	/**
	 * Sets the location listener used to report location changes and location
	 * provider status.
	 * 
	 * @param locationListener
	 *            implementation of location listener
	 */
	public void setLocationListener(LocationListener locationListener) {
		this.tracker.setLocationListener2(locationListener);
	}

	/**
	 * Sets the auto pan mode. The auto pan modes include Off, Re-Center,
	 * Navigate and Compass Navigate. The default is Off. In Compass mode the
	 * compass sensors are used to track the device heading.
	 * 
	 * @param mode
	 *            AutoPanMode
	 */
	public void setAutoPanMode(AutoPanMode mode) {
		this.tracker.setAutoPanMode2(mode);
	}

	/**
	 * Determines if a graphic for this location display exists at the
	 * specified screen coordinates in the MapView.
	 *
	 * @param ax
	 *            x location in screen coordinates
	 * @param ay
	 *            y location in screen coordinates
	 * @param tolerance
	 *            tolerance in pixels
	 * @return true if symbol is found at that location else false
	 */
	public boolean isSymbolFound(float ax, float ay, int tolerance) {
		return this.tracker.isSymbolFound2(ax, ay, tolerance);
	}

	/**
	 * Sets the location acquisition symbol that is displayed on the map when
	 * the GPS is searching for a location.
	 * 
	 * @param symbol
	 *            Marker symbol, null values will be ignored
	 */
	public void setLocationAcquiringSymbol(MarkerSymbol symbol) {
		this.tracker.setLocationAcquiringSymbol2(symbol);
	}

	/**
	 * Returns the symbol that is displayed while the location is being
	 * acquired.
	 * 
	 * @return the location acquisition symbol
	 * @throws IOException
	 */
	public MarkerSymbol getLocationAcquiringSymbol() throws IOException {
		return this.tracker.getLocationAcquiringSymbol2();
	}

	/**
	 * Sets the symbol to reference the device location when returning valid
	 * real time device location.
	 * 
	 * @param symbol
	 *            Marker symbol, null values will be ignored
	 */
	public void setDefaultSymbol(MarkerSymbol symbol) {
		this.tracker.setDefaultSymbol2(symbol);
	}

	/**
	 * Returns the default symbol that will display at the location of a valid
	 * GPS point when the course symbol is not in use.
	 * 
	 * @return the default symbol that will display at the location of a valid
	 *         GPS point.
	 * @throws IOException
	 */
	public MarkerSymbol getDefaultSymbol() throws IOException {
		return this.tracker.getDefaultSymbol2();
	}

	/**
	 * Sets the symbol that will display at the location of a valid GPS point
	 * when a location change is detected. Typically, this symbol appears like a
	 * navigation arrow to better indicate the direction of travel.
	 * 
	 * @param symbol
	 *            Marker symbol, null values will be ignored
	 * 
	 * @see LocationDisplayManager#setUseCourseSymbolOnMovement(boolean)
	 */
	public void setCourseSymbol(MarkerSymbol symbol) {
		this.tracker.setCourseSymbol2(symbol);
	}

	/**
	 * Returns the symbol that will display at the location of a valid GPS point
	 * when a location change is detected to indicate the movement of the
	 * device. This symbol is typically shaped as a navigation arrow to better
	 * indicate the direction of travel.
	 * 
	 * @return the symbol that will display at the location of a valid GPS point
	 *         when a location change is detected
	 * @throws IOException
	 */
	public MarkerSymbol getCourseSymbol() throws IOException {
		return this.tracker.getCourseSymbol2();
	}

	/**
	 * Sets the symbol that will display at the location of a valid GPS point
	 * when a change in compass heading is detected. Typically, this symbol
	 * appears like a compass to better indicate the heading of the device.
	 * 
	 * @param symbol
	 *            Marker symbol, null values will be ignored
	 * 
	 * @see LocationDisplayManager#setAutoPanMode(AutoPanMode)
	 */
	public void setHeadingSymbol(MarkerSymbol symbol) {
		this.tracker.setHeadingSymbol2(symbol);
	}

	/**
	 * Returns the symbol that will display at the location of a valid GPS point
	 * when a change in heading is detected. This symbol is typically shaped as
	 * an arrow to better indicate the direction the device is facing.
	 * 
	 * @return the symbol that will display at the location of a valid GPS point
	 *         when a change in heading is detected.
	 * @throws IOException
	 */
	public MarkerSymbol getHeadingSymbol() throws IOException {
		return this.tracker.getHeadingSymbol2();
	}

	/**
	 * Sets the symbol to indicate the accuracy of the GPS reading around the
	 * location point.
	 * 
	 * @param symbol
	 *            Fill symbol, null values will be ignored
	 */
	public void setAccuracySymbol(FillSymbol symbol) {
		this.tracker.setAccuracySymbol2(symbol);
	}

	/**
	 * Returns the symbol that will display to indicate the accuracy of the GPS
	 * position.
	 * 
	 * @throws IOException
	 * @see LocationDisplayManager#setAccuracySymbol(FillSymbol)
	 */
	public FillSymbol getAccuracySymbol() throws IOException {
		return this.tracker.getAccuracySymbol2();
	}

	/**
	 * Sets the marker symbol to be used when displaying location pings.
	 * 
	 * @param symbol
	 *            Marker symbol, null values will be ignored.
	 * @see LocationDisplayManager#setShowPings(boolean)
	 */
	public void setPingSymbol(MarkerSymbol symbol) {
		this.tracker.setPingSymbol2(symbol);
	}

	/**
	 * Returns the currently set location ping symbol.
	 * 
	 * @return the currently set ping symbol.
	 * @throws IOException
	 * @see LocationDisplayManager#setShowPings(boolean)
	 * @see LocationDisplayManager#setPingSymbol(MarkerSymbol)
	 */
	public MarkerSymbol getPingSymbol() throws IOException {
		return this.tracker.getPingSymbol2();
	}

	/**
	 * Returns whether location provider gets the location from the network.
	 * 
	 * @return true if allowed, else false.
	 */
	public boolean isAllowNetworkLocation() {
		return tracker.isAllowNetworkLocation2();
	}

	/**
	 * Sets whether the network location provider is used in addition to the
	 * GPS provider.
	 * 
	 * <p>
	 * The default value of this property is true.
	 * 
	 * @param allowed
	 *            the boolean flag indicating whether to allow network locations
	 *            or not.
	 */
	public void setAllowNetworkLocation(boolean allowed) {
		tracker.setAllowNetworkLocation2(allowed);
	}

	/**
	 * Returns whether the symbol ring is turned on or off.
	 * 
	 * @return true if symbol ring turned on, else false.
	 */
	public boolean isAccuracyCircleOn() {
		return tracker.isAccuracyCircleOn2();
	}

	/**
	 * Sets the GPS symbol ring on or off.
	 * 
	 * @param on
	 *            the boolean flag indicating whether to show the accuracy
	 *            circle or not.
	 */
	public void setAccuracyCircleOn(boolean on) {
		tracker.setAccuracyCircleOn2(on);
	}

	/**
	 * Sets the location pings on or off.
	 * 
	 * @param show
	 *            Boolean value indicating if location pings should be displayed
	 */
	public void setShowPings(boolean show) {
		tracker.setShowPings2(show);
	}

	/**
	 * Returns a boolean value indicated if the display has been enabled or
	 * disabled.
	 * 
	 * @return boolean value indicated if the display has been enabled.
	 */
	public boolean isShowPings() {
		return tracker.isShowPings2();
	}

	/**
	 * Sets the location icon to visible or hidden.
	 * 
	 * @param show
	 *            boolean value indicating if the icon should be displayed or
	 *            hidden.
	 */
	public void setShowLocation(boolean show) {
		tracker.setShowLocation2(show);
	}

	/**
	 * Gets a value indicating if the location icon is visible or hidden.
	 * 
	 * @return boolean value indicating if the location icon is visible.
	 */
	public boolean isShowLocation() {
		return tracker.isShowLocation2();
	}

	/**
	 * If enabled, location displays will use Course symbol if a valid course is
	 * discovered using a change in location, typically when the device is
	 * moving. Course symbol will be on regardless of this setting if auto-pan
	 * mode is set to LocationDisplayManager.AutoPanMode#NAVIGATION.
	 * 
	 * @param useMovement
	 *            the boolean flag indicating whether to use course symbol in
	 *            movement or not.
	 */
	public void setUseCourseSymbolOnMovement(boolean useMovement) {
		tracker.setUseCourseSymbolOnMovement2(useMovement);
	}

	/**
	 * If enabled, location displays will use Course symbol if a valid course is
	 * discovered using a change in location, typically when the device is
	 * moving. Course symbol will be on regardless of this setting if auto-pan
	 * mode is set to LocationDisplayManager.AutoPanMode#NAVIGATION.
	 * 
	 * @return the boolean flag indicating whether to use course symbol in
	 *         movement or not.
	 */
	public boolean isUseCourseSymbolOnMovement() {
		return tracker.isUseCourseSymbolOnMovement2();
	}

	/**
	 * Controls the visibility of the location display. The range for this value
	 * is 0 to 1.
	 * 
	 * 
	 * @param opacity
	 *            Value between 0 and 1 from fully transparent to fully opaque.
	 */
	public void setOpacity(float opacity) {
		tracker.setOpacity2(opacity);
	}

	/**
	 * Returns the current opacity for the visibility of the location display.
	 * 
	 * @return Opacity, value between 0 and 1 where where values range from fully
	 *         transparent to fully opaque.
	 */
	public float getOpacity() {
		return tracker.getOpacity2();
	}

	/**
	 * Sets the factor to allow movement of the location graphic on the screen
	 * without the map panning. The default value is 0.5, and the acceptable
	 * range is from 0.0 to 1.0, inclusive.
	 * 
	 * @param factor
	 *            numeric value of factor
	 */
	public void setWanderExtentFactor(float factor) {
		tracker.setWanderExtentFactor2(factor);
	}

	/**
	 * Returns the factor to allow movement of the location graphic on the
	 * screen without the map panning.
	 * 
	 * @return factor factor
	 */
	public float getWanderExtentFactor() {
		return tracker.getWanderExtentFactor2();
	}

	/**
	 * Sets the factor used to place the navigation point on the map. The
	 * default value is 0.125, and the acceptable range is from 0.0 to 1.0,
	 * inclusive.
	 * 
	 * @param factor
	 *            the numeric value to use in the calculation.
	 */
	public void setNavigationPointHeightFactor(float factor) {
		tracker.setNavigationPointHeightFactor2(factor);
	}

	/**
	 * Returns the factor to use when calculating the height.
	 * 
	 * @return factor the numeric value to use in calculation
	 */
	public float getNavigationPointHeightFactor() {
		return tracker.getNavigationPointHeightFactor2();
	}

	/**
	 * Sets the location filter callback that is used to filter incoming
	 * location fixes.
	 * 
	 * @param filter
	 *            the filter's implementation
	 */
	public void setLocationFilterCallback(LocationFilterCallback filter) {
		tracker.setLocationFilterCallback2(filter);
	}

	/**
	 * Returns the location filter callback that is used to filter incoming
	 * location fixes. This method returns null if there is no location filter
	 * callback assigned.
	 * 
	 * @return the filter used to filter incoming location fixes
	 */
	public LocationFilterCallback getLocationFilterCallback() {
		return tracker.getLocationFilterCallback2();
	}

	/** Stops the location tracking, logging any failure. */
	void shutdown() {
		// Shutdown is a no-op when the tracker is missing. Failures are logged and not thrown, so
		// teardown can go on.
		if (tracker != null) {
			try {
				tracker.shutdown();
			} catch (Exception e) {
				Log.e("ArcGIS", "Can not shutdown GPS", e);
			}
		}
	}

	native void nativeLocationDisplayManagerInitialize(long ptr, String locationAcquiringSymbolJSON,
			String defaultSymbolJSON, String courseSymbolJSON, int autoPanMode,
			float navigationPointHeightFactor, float wanderExtentFactor,
			int alpha, boolean isShowPing, boolean isShowAccuracy, boolean isShowLocation);

	native int nativeGetAlpha(long ptr);

	native void nativeSetAlpha(long ptr, int alpha);

	native float nativeGetWanderExtentFactor(long ptr);

	native void nativeSetWanderExtentFactor(long ptr, float wanderExtentFactor);

	native float nativeGetNavigationPointHeightFactor(long ptr);

	native void nativeSetNavigationPointHeightFactor(long ptr,
			float navigationPointHeightFactor);

	native boolean nativeGetShowsAccuracy(long ptr);

	native void nativeSetShowsAccuracy(long ptr, boolean showsAccuracy);

	native boolean nativeGetShowsPing(long ptr);

	native void nativeSetShowsPing(long ptr, boolean showsPing);

	native boolean nativeGetShowsLocation(long ptr);

	native void nativeSetShowsLocation(long ptr, boolean showsLocation);

	native void nativeStop(long ptr);

	native void nativeUpdateLocation(long ptr, double xMap, double yMap,
			double accuracy, double heading, double movement);

	native void nativeUpdateHeading(long ptr, float heading);

	native String nativeGetDefaultSymbol(long ptr);

	native void nativeSetDefaultSymbol(long ptr, String defaultSymbolJSON);

	native String nativeGetAccuracySymbol(long ptr);

	native void nativeSetAccuracySymbol(long ptr, String accuracySymbolJSON);

	native int nativeGetAutoPanMode(long ptr);

	native void nativeSetAutoPanMode(long ptr, int autoPanMode);

	native String nativeGetHeadingSymbol(long ptr);

	native void nativeSetHeadingSymbol(long ptr, String headingSymbolJSON);

	native String nativeGetCourseSymbol(long ptr);

	native void nativeSetCourseSymbol(long ptr, String courseSymbolJSON);

	native String nativeGetPingSymbol(long ptr);

	native void nativeSetPingSymbol(long ptr, String pingSymbolJSON);

	native boolean nativeIsSymbolFound(long ptr, float x, float y, int tolerance);

	/**
	 * The location manager that is bundled with the API
	 */
	private class LocationTracker implements SensorEventListener {

		/**
		 * This is the default symbol for sdk_gps_location.png: It's used by
		 * default when GPS location detected and non-directional.
		 */
		private static final String GPS_LOCATION_PNG_NAME = "sdk_gps_location.png";

		/**
		 * Default symbol for sdk_gps_locationgrey.png: When acquiring GPS
		 * location
		 */
		private static final String GPS_LOCATION_GREY_PNG_NAME = "sdk_gps_locationgrey.png";

		/**
		 * Default symbol for sdk_gps_navigation.png: Direction symbol without
		 * Compass heading in use.
		 */
		private static final String GPS_NAVIGATION_PNG_NAME = "sdk_gps_navigation.png";

		/**
		 * Default symbol for sdk_gps_compass.png: Used for the compass heading
		 */
		private static final String GPS_COMPASS_PNG_NAME = "sdk_gps_compass.png";

		/** Directory for medium density screen images */
		private static final String MDPI_DIR = "mdpi";

		/** Directory for high density screen images */
		private static final String HDPI_DIR = "hdpi";

		/** Directory for extra high density screen images */
		private static final String XHDPI_DIR = "xhdpi";

		/** Directory for extra-extra high density screen images */
		private static final String XXHDPI_DIR = "xxhdpi";

		/** The MapView we're tracking location changes on */
		private MapView m_MapView;

		/** Always get GPS updates */
		private static final int PROVIDER_GPS = 0;

		/**
		 * Always get the network provider updates when the provider is enabled
		 */
		private static final int PROVIDER_NETWORK = 1;

		/**
		 * Accuracy, in meters, above which a new fix may be rejected by the
		 * default filter.
		 */
		private static final double ACCURACY_THRESHOLD_M = 10.0;

		/**
		 * For calculation of the accuracy threshold and any fix, the minimum
		 * multiplier used.
		 */
		private static final double ACCURACY_MULTIPLIER = 3;

		/**
		 * How many milliseconds since the last fix before it's considered stale
		 * and the new fix is always accepted.
		 */
		private static final long STALE_FIX_MS = 30000;

		/** The last locations obtained for this manager */
		private Location lastKnownLocation;

		/** The last verified location from a fix */
		private Location location;

		/** True if network information should be for location, if available */
		private boolean allowNetworkLocation = true;

		/** The base symbol to use for an unknown location */
		private String acquiringSymbolJson;

		/** The base location symbol to use for a valid location fix */
		private String defaultSymbolJson;

		/** The map rotation symbol to use for a location/movement change */
		private String courseSymbolJson;

		/** The map rotation symbol to use for a heading change */
		private String headingSymbolJson;

		/** The symbol to use for the showing location symbol */
		private String pingSymbolJson;

		/** The symbol render for the precision of a location fix */
		private String accuracySymbolJson;

		/** The minimum time between location updates, in milliseconds. */
		private int minTimeMs = 100;

		/**
		 * The minimum distance between location updates, in meters.
		 */
		private int minDistanceM = 0;

		/** The location provider */
		private LocationManager locationManager = null;

		/** The sensor provider */
		private SensorManager sensorManager = null;

		/** Accelerometer */
		private Sensor accelerometer;

		/** Magnetometer */
		private Sensor magnetometer;

		/** True if the compass sensors is registered */
		private boolean sensorsRegistered = false;

		/** True if the tracker was started. */
		private boolean started = false;

		/** True if the lazy initialization was done for the tracker. */
		private boolean initialized = false;

		/** Show pings or not */
		private boolean showPings = true;

		/** Show accuracy or not */
		private boolean showAccuracy = true;

		/** Show location or not */
		private boolean showLocation = true;

		/** Force course based symbol or not */
		private boolean useCourseSymbolOnMovement = true;

		/** The auto pan mode of the tracker */
		private AutoPanMode autoPanMode = AutoPanMode.OFF;

		/** The location symbol opacity */
		private float opacity = 1.0f;

		/** wanderExtentFactor factor */
		private float wanderExtentFactor = 0.5f;

		/** navigationPointHeightFactor factor */
		private float navigationPointHeightFactor = 0.125f;

		/** Receive callbacks from the location tracker */
		private LocationListener locationListener = null;

		/** Internal listener that recieves callbacks from the location tracker */
		private LocationUpdateListener updateListener = null;

		/** The filtering to apply to the results */
		private LocationFilterCallback filterCallback = null;

		/**
		 * The last heading pushed to the native layer; a new heading is only
		 * pushed when it differs from this one by more than 7.5 degrees.
		 */
		private float lastHeading;

		/** The heading of the device */
		private float heading;

		/** accelerometer XYZ values */
		private float[] accelerometerValues = new float[3];

		/** magnetometer XYZ values */
		private float[] magnetometerValues = new float[3];

		/** rotation matrix from accelerometer and magnetometer values */
		private float[] rotationMatrix = new float[9];

		/**
		 * inclination matrix from accelerometer and magnetometer values
		 */
		private float[] remappedRotationMatrix = new float[9];

		/** orientation angles from accel and magnet */
		private float[] orientationAngles = new float[3];

		/** Factor for converting radians to degrees */
		final float radToDeg = (float) (180.0f / Math.PI);

		/**
		 * Creates a new instance of this class given an associated MapView
		 * object.
		 * 
		 * @param view the map view to display the location on
		 */
		@SuppressWarnings("deprecation")
		public LocationTracker(MapView view) {
			m_MapView = view;

			// The system services are fetched once for each tracker, from the map view's context.
			if (locationManager == null) {
				locationManager = (LocationManager) view.getContext()
						.getSystemService(Context.LOCATION_SERVICE);
			}
			
			if (sensorManager == null) {
				sensorManager = (SensorManager) view.getContext()
						.getSystemService(Context.SENSOR_SERVICE);
				accelerometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				magnetometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
			
			WindowManager windows = (WindowManager) m_MapView.getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windows.getDefaultDisplay().getMetrics(displayMetrics);
			
			// Pick the image directory matching the screen density.
			StringBuilder builder = new StringBuilder("/com/esri/android/map/res/");
			
			// Density thresholds are 160, 240 and 320 dpi. Anything above 320 uses the xxhdpi
			// images; for example, 480 dpi picks xxhdpi.
			if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM){
				builder.append(MDPI_DIR);
			} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH){
				builder.append(HDPI_DIR);
			} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH){
				builder.append(XHDPI_DIR);
			} else {
				builder.append(XXHDPI_DIR);
			}
			
			String resourceDirectory = builder.append("/").toString();

			// If any image fails to load, the remaining symbols stay null, and the failure is only
			// logged.
			try {
				acquiringSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this
								.getClass().getResourceAsStream(
										resourceDirectory + GPS_LOCATION_GREY_PNG_NAME), null))
						.toJson();
				defaultSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this
								.getClass().getResourceAsStream(
										resourceDirectory + GPS_LOCATION_PNG_NAME), null))
						.toJson();
				courseSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this
								.getClass().getResourceAsStream(
										resourceDirectory + GPS_NAVIGATION_PNG_NAME), null))
						.toJson();
				headingSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this
								.getClass().getResourceAsStream(
										resourceDirectory + GPS_COMPASS_PNG_NAME), null))
						.toJson();

			} catch (Exception e) {
				Log.w("ArcGIS",
						"LocationDisplayManager failed to initialize the default symbology.");
			}
		}

		/**
		 * Turns on GPS and starts displaying the current location on the MapView.
		 */
		public void start2() {
			// Don't start without a usable map view or if already started
			if (m_MapView == null || m_MapView.isRecycled() || isStarted2()) {
				return;
			}

			// Tracking starts only if at least one of the GPS and network providers is enabled.
			// Otherwise nothing is registered and started stays false.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Log.w("ArcGIS",
						"LocationDisplayManager cannot be started unless location settings are enabled.");
				return;
			}

			// The start is deferred through a flag on the map view. Symbols and listeners are not
			// set up until the map view starts tracking again after it loads.
			if (!m_MapView.isLoaded()) {
				// Defer the start until the map is loaded
				m_MapView.startLocationOnInit = true;
				return;
			}
			try {
				/*
				 * Initialize the native symbology for the location tracker.
				 */			
				if (!initialized) {
					try {
						initNative();
					} catch (Exception e){
						Log.e("ArcGIS", "There was a problem initializing the GPS. " +
								"One or more of the symbols could not be serialized to JSON");
						return;
					}
				}

				if (updateListener == null) {
					updateListener = new LocationUpdateListener();
				}

				// The flag is set before updates are requested so that stop2 and pause2 will
				// remove these registrations.
				started = true;

				// Get the last known location so we don't have to wait for a
				// ping
				if (allowNetworkLocation) {
					requestProviderUpdates(PROVIDER_NETWORK);
				}
				requestProviderUpdates(PROVIDER_GPS);

				if (autoPanMode == AutoPanMode.COMPASS && !sensorsRegistered) {
					registerSensors();
				}
			} catch (NullPointerException ex) {
				if (m_MapView == null || m_MapView.isRecycled()) {
					return;
				}
				throw ex;
			}
		}

		private void initNative() {
			String symbolJSON = acquiringSymbolJson;
			// The acquiring symbol is used for the default, course and heading slots, so nothing
			// shows as located until the first accepted fix swaps in the real symbols. Only after
			// that does initialized become true, so the setters and getters talk to native code.
			nativeLocationDisplayManagerInitialize(m_MapView.mapSurface.nativeMapHandle, symbolJSON,
					symbolJSON, symbolJSON, autoPanMode.getValue(),
					navigationPointHeightFactor, wanderExtentFactor,
					toAlpha(opacity), showPings, showAccuracy, showLocation);
			// These two symbols are applied only if a caller set them before initialization.
			// Otherwise the native defaults stay in place.
			if (accuracySymbolJson != null) {
				nativeSetAccuracySymbol(m_MapView.mapSurface.nativeMapHandle, accuracySymbolJson);
			}
			
			if (pingSymbolJson != null) {
				nativeSetPingSymbol(m_MapView.mapSurface.nativeMapHandle, pingSymbolJson);
			}
			initialized = true;
		}

		/**
		 * Resets location tracking with the current settings.
		 */
		public void resume2() {
			if (isStarted2()) {
				if (allowNetworkLocation) {
					requestProviderUpdates(PROVIDER_NETWORK);
				}
				
				requestProviderUpdates(PROVIDER_GPS);

				// Sensors are registered again only for COMPASS mode, matching what start2 does.
				if (sensorManager != null) {
					if (autoPanMode == AutoPanMode.COMPASS
							&& !sensorsRegistered) {
						registerSensors();
					}
				}
			}
		}

		/** Unregisters for events */
		public void pause2() {
			if (isStarted2()) {
				if (locationManager != null) {
					// Removing updates detaches this listener from every provider at once.
					locationManager.removeUpdates(updateListener);
				}
				
				if (sensorManager != null && sensorsRegistered) {
					unregisterSensors();
				}
				
				// Pausing keeps started true, so resume2 and isStarted2 still treat the tracker as
				// started.
				clearLocation();
			}
		}

		/**
		 * Unregister the location listener and stop using the compass. Tracking
		 * can be started again using the start() method.
		 */
		public void stop2() {
			if (isStarted2()) {
				if (locationManager != null) {
					locationManager.removeUpdates(updateListener);
				}
				
				if (sensorManager != null && sensorsRegistered) {
					unregisterSensors();
				}
				
				// Unlike pause, stop tells the native layer to stop and clears started.
				// initialized stays true, so a later start skips native initialization.
				nativeStop(m_MapView.mapSurface.nativeMapHandle);
				started = false;
			}
		}

		/**
		 * Requests updates for the given provider
		 * @param whichProvider PROVIDER_GPS or PROVIDER_NETWORK
		 */
		void requestProviderUpdates(int whichProvider) {
			// Any value other than PROVIDER_NETWORK selects GPS.
			String provider = whichProvider == PROVIDER_NETWORK ? LocationManager.NETWORK_PROVIDER
					: LocationManager.GPS_PROVIDER;

			// This falls back to the earlier cached location when this provider has none. As a
			// result, a network fix can stand in while GPS has nothing cached.
			Location providerLocation = locationManager.getLastKnownLocation(provider);
			lastKnownLocation = providerLocation != null ? providerLocation : lastKnownLocation;
			if (lastKnownLocation != null) {
				// A cached fix may be old, so its speed and bearing are zeroed. That way it is
				// drawn as a stationary point rather than with the course symbol.
				lastKnownLocation.setSpeed(0);
				lastKnownLocation.setBearing(0);
				pushLocationToNative(lastKnownLocation);
				
				if (locationListener != null) {
					locationListener.onLocationChanged(lastKnownLocation);
				}
			}

			// Updates are requested only for a provider the device actually has, so asking for a
			// missing provider does not throw.
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, minTimeMs,
						minDistanceM, updateListener);
			}
		}

		/**
		 * Returns the last known location from this location tracker
		 * @return the last known location
		 */
		public Location getLocation2() {
			// Copies are returned so callers cannot change the stored fixes. The last verified fix
			// is preferred, and the last known one is used as a fallback.
			return location != null ? new Location(location)
					: lastKnownLocation != null ? new Location(
							lastKnownLocation) : null;
		}

		/**
		 * Returns the current location projected to the spatial reference of the map.
		 * @return the current location point, or null if none is known
		 */
		public Point getPoint2() {
			Location location = getLocation2();
			Point point = location == null ? null : new Point(
					location.getLongitude(), location.getLatitude());
			if (point != null) {
				// Locations are WGS84 longitude and latitude (wkid 4326). The point is projected
				// only when the map has another spatial reference. With no spatial reference, it
				// is returned unprojected.
				if (m_MapView.getSpatialReference() != null
						&& 4326 != m_MapView.getSpatialReference().getID()) {
					point = GeometryEngine.project(point.getX(), point.getY(),
							m_MapView.getSpatialReference());
				}
			}

			return point;
		}

		boolean isSymbolFound2(float ax, float ay, int tolerance) {
			// Before native initialization there is no symbol to hit, so this always returns
			// false.
			return initialized ? nativeIsSymbolFound(m_MapView.mapSurface.nativeMapHandle, ax, ay, tolerance)
					: false;
		}

		/**
		 * Sets the location acquisition symbol, A symbol displayed on the map before first acquiring the location.
		 * 
		 * @param symbol The symbol to display when the location has not been acquired yet.
		 */
		public void setLocationAcquiringSymbol2(MarkerSymbol symbol) {
			// The acquiring symbol is only cached here. Native code receives it at initialization
			// and on every clearLocation, so a change made after start shows up at the next pause
			// or provider loss.
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				acquiringSymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the currently set location acquisition symbol. This symbol is displayed when the location is being acquired.
		 * @return The symbol that will be used when the location has not been acquired yet.
		 * @throws IOException
		 */
		public MarkerSymbol getLocationAcquiringSymbol2() throws IOException {
			return MarkerSymbol.fromJson(acquiringSymbolJson);
		}

		/**
		 * Sets the default location display symbol, used to display the
		 * current location of the user on a MapView.
		 * 
		 * @param symbol The default location symbol.
		 */
		public void setDefaultSymbol2(MarkerSymbol symbol) {
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				// Before initialization the symbol is only cached. It is applied when the first
				// fix arrives, because initNative installs the acquiring symbol instead.
				if (initialized) {
					nativeSetDefaultSymbol(m_MapView.mapSurface.nativeMapHandle, symbolJson);
				}
				defaultSymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the default location display symbol.
		 * @return The default location symbol.
		 * @throws IOException
		 */
		public MarkerSymbol getDefaultSymbol2() throws IOException {
			String resultJson = defaultSymbolJson;
			// Once initialized, the native layer is the source of truth, and the cached JSON is
			// read only before initialization.
			resultJson = initialized ? nativeGetDefaultSymbol(m_MapView.mapSurface.nativeMapHandle)
					: resultJson;
			return MarkerSymbol.fromJson(resultJson);
		}

		/**
		 * Sets the location display symbol for the course symbol.
		 * @param symbol The symbol to use when displaying movement on a MapView.
		 */
		public void setCourseSymbol2(MarkerSymbol symbol) {
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				if (initialized) {
					nativeSetCourseSymbol(m_MapView.mapSurface.nativeMapHandle, symbolJson);
				}
				courseSymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the default location display symbol for the course symbol.
		 * @return The symbol to use when displaying movement on a MapView.
		 * @throws IOException
		 */
		public MarkerSymbol getCourseSymbol2() throws IOException {
			String resultJson = courseSymbolJson;
			resultJson = initialized ? nativeGetCourseSymbol(m_MapView.mapSurface.nativeMapHandle)
					: resultJson;
			return MarkerSymbol.fromJson(resultJson);
		}

		/**
		 * Sets the heading display symbol, used to display the heading of the
		 * device at the current location.
		 * @param symbol The symbol to use when displaying device heading.
		 */
		public void setHeadingSymbol2(MarkerSymbol symbol) {
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				if (initialized) {
					nativeSetHeadingSymbol(m_MapView.mapSurface.nativeMapHandle, symbolJson);
				}
				headingSymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the default heading display symbol.
		 * @return The symbol to use when displaying device heading.
		 * @throws IOException
		 */
		public MarkerSymbol getHeadingSymbol2() throws IOException {
			String resultJson = headingSymbolJson;
			resultJson = initialized ? nativeGetHeadingSymbol(m_MapView.mapSurface.nativeMapHandle)
					: resultJson;
			return MarkerSymbol.fromJson(resultJson);
		}

		/**
		 * Sets the accuracy symbol. In case it has not been initialized, the symbol will be stored
		 * and used during the next initialization.
		 * @param symbol The accuracy symbol.
		 */
		public void setAccuracySymbol2(FillSymbol symbol) {
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				if (initialized) {
					nativeSetAccuracySymbol(m_MapView.mapSurface.nativeMapHandle, symbolJson);
				}
				accuracySymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the accuracy symbol.
		 * @return The accuracy symbol.
		 * @throws IOException
		 */
		public FillSymbol getAccuracySymbol2() throws IOException {
			String resultJson = accuracySymbolJson;
			resultJson = initialized ? nativeGetAccuracySymbol(m_MapView.mapSurface.nativeMapHandle)
					: resultJson;
			return FillSymbol.fromJson(resultJson);
		}

		/**
		 * Sets the ping symbol that is used when printing the ping on the MapView.
		 * In case it has not been initialized, the symbol will be stored and used during
		 * the next initialization.
		 * @param symbol The ping symbol.
		 */
		public void setPingSymbol2(MarkerSymbol symbol) {
			if (symbol != null) {
				String symbolJson = symbol.toJson();
				if (initialized) {
					nativeSetPingSymbol(m_MapView.mapSurface.nativeMapHandle, symbolJson);
				}
				pingSymbolJson = symbolJson;
			}
		}

		/**
		 * Gets the ping symbol.
		 * @return The ping symbol.
		 * @throws IOException
		 */
		public MarkerSymbol getPingSymbol2() throws IOException {
			String resultJson = pingSymbolJson;
			resultJson = initialized ? nativeGetPingSymbol(m_MapView.mapSurface.nativeMapHandle)
					: resultJson;
			return MarkerSymbol.fromJson(resultJson);
		}

		/**
		 * This returns whether the tracker has been started.
		 * @return true if start was called and stop was not called since.
		 */
		public boolean isStarted2() {
			return started;
		}

		/**
		 * This gets the autopan mode that is currently being used
		 * @return The set autopan mode.
		 */
		public AutoPanMode getAutoPanMode2() {
			int modeIndex = 0;
			if (initialized) {
				modeIndex = nativeGetAutoPanMode(m_MapView.mapSurface.nativeMapHandle);
				// The native mode integer is used as an index into the enum order. This relies on
				// the values 0 to 3 matching the declaration order OFF, LOCATION, NAVIGATION,
				// COMPASS.
				return AutoPanMode.values()[modeIndex];
			} else {
				return autoPanMode;
			}
		}

		/**
		 * Gets the location listener registered for this LocationTracker.  Returns null
		 * if there is no location listener set.
		 * @return the location listener.
		 */
		public LocationListener getLocationListener2() {
			return this.locationListener;
		}

		/**
		 * Sets the LocationListener to be used by the LocationTracker:
		 * This listener will be notified for location changes, provider state changes
		 * and status changes.
		 * 
		 * @param loctionListener The location display listener for this location display
		 */
		public void setLocationListener2(LocationListener loctionListener) {
			this.locationListener = loctionListener;
		}

		/**
		 * This sets the autopan mode that is currently being used
		 * @param mode The new autopan mode.
		 */
		public void setAutoPanMode2(AutoPanMode mode) {
			// The mode is stored even before initialization, so start2 and initNative will pick it
			// up later.
			autoPanMode = mode;
			if (initialized) {
				nativeSetAutoPanMode(m_MapView.mapSurface.nativeMapHandle,
						autoPanMode.getValue());

				// Sensors are registered when switching into COMPASS while started, and
				// unregistered when leaving COMPASS.
				if (mode == AutoPanMode.COMPASS && isStarted2() && !sensorsRegistered) {
					registerSensors();
				} else if (mode != AutoPanMode.COMPASS && sensorsRegistered) {
					unregisterSensors();
				}
			}
		}

		/** Registers for magnetometer and accelerometer events to sense direction */
		private void registerSensors() {
			// Both sensors report to this same listener. If a device lacks one of them,
			// getDefaultSensor returned null for it, and no valid heading can be formed.
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, magnetometer,
					SensorManager.SENSOR_DELAY_UI);
			sensorsRegistered = true;
		}

		/** Unregisters from magnetometer and accelerometer events */
		private void unregisterSensors() {
			// This removes this listener from all sensors at once.
			sensorManager.unregisterListener(this);
			sensorsRegistered = false;
		}

		/**
		 * Returns true if the location provider is allowed to get locations from
		 * network data. This value returns true unless one set it to false.
		 * @return True if using network locations is permitted, otherwise false.
		 */
		public boolean isAllowNetworkLocation2() {
			return allowNetworkLocation;
		}

		/**
		 * Call this to set whether the network locations will be used by the
		 * Android location provider.
		 * @param allow boolean flag to use network-provided locations
		 */
		public void setAllowNetworkLocation2(boolean allow) {
			this.allowNetworkLocation = allow;
		}

		/** Sets location pings on/off after configuration */
		public void setShowPings2(boolean show) {
			showPings = show;
			if (this.initialized) {
				nativeSetShowsPing(m_MapView.mapSurface.nativeMapHandle, showPings);
			}
		}

		/**
		 * Indicates whether the pings symbols is set to visible
		 * @return true on visible, false on invisible
		 */
		public boolean isShowPings2() {
			return this.initialized ? nativeGetShowsPing(m_MapView.mapSurface.nativeMapHandle) : showPings;
		}

		/** Sets the show accuracy on/off after configuration */
		public void setAccuracyCircleOn2(boolean show) {
			showAccuracy = show;
			if (this.initialized) {
				nativeSetShowsAccuracy(m_MapView.mapSurface.nativeMapHandle, showAccuracy);
			}
		}

		/**
		 * Indicates whether the accuracy symbols is set to visible
		 * @return true on visible, false on invisible
		 */
		public boolean isAccuracyCircleOn2() {
			return this.initialized ? nativeGetShowsAccuracy(m_MapView.mapSurface.nativeMapHandle) : showAccuracy;
		}

		/** Sets the location on/off after configuration */
		public void setShowLocation2(boolean show) {
			showLocation = show;
			if (this.initialized) {
				nativeSetShowsLocation(m_MapView.mapSurface.nativeMapHandle, showLocation);
			}
		}

		/**
		 * Indicates whether the location symbols is set to visible
		 * @return true on visible, false on invisible
		 */
		public boolean isShowLocation2() {
			return this.initialized ? nativeGetShowsLocation(m_MapView.mapSurface.nativeMapHandle) : showLocation;
		}

		/**
		 * If enabled, location displays will use Course symbol if a valid course is discovered using a change in location, typically when the device is moving. Course symbol will
		 * be on regardless of this setting if auto-pan mode is set to LocationDisplayManager.AutoPanMode#NAVIGATION.
		 * 
		 * @param useMovement the boolean flag indicating whether to use course symbol in movement or not.
		 */
		public void setUseCourseSymbolOnMovement2(boolean useMovement) {
			useCourseSymbolOnMovement = useMovement;
		}

		/**
		 * If enabled, location displays will use Course symbol if a valid course is discovered using a change in location, typically when the device is moving. Course symbol will
		 * be on regardless of this setting if auto-pan mode is set to LocationDisplayManager.AutoPanMode#NAVIGATION.
		 * 
		 * @return the boolean flag indicating whether to use course symbol in movement or not.
		 */
		public boolean isUseCourseSymbolOnMovement2() {
			// Both branches return the same field, so the initialization state makes no
			// difference.
			return this.initialized ? this.useCourseSymbolOnMovement : this.useCourseSymbolOnMovement;
		}
		
		/**
		 * Adjusts the visibility of the location symbol.  Range is 0 to 1, 
		 * where 0 is fully transparent and 1 is fully opaque.
		 * 
		 * @param newOpacity The new opacity value.
		 */
		public void setOpacity2(float newOpacity) {
			// clamp value
			opacity = clamp(newOpacity, 0, 1);
			if (initialized) {
				nativeSetAlpha(m_MapView.mapSurface.nativeMapHandle, toAlpha(opacity));
			}
		}
		
		/**
		 * Gets the visibility opacity for the location display.
		 * @return the visibility opacity
		 */
		public float getOpacity2() {
			// The value goes through integer alpha, so the result can differ slightly from what
			// was set; for example, 0.5 becomes alpha 127, which reads back as about 0.498.
			return this.initialized ? fromAlpha(nativeGetAlpha(m_MapView.mapSurface.nativeMapHandle)) : opacity;
		}

		/**
		 * This sets the wander extent factor for the location symbol.
		 * @param newWanderExtentFactor The new factor for the wander extent.
		 */
		public void setWanderExtentFactor2(float newWanderExtentFactor) {
			// clamp value
			wanderExtentFactor = clamp(newWanderExtentFactor, 0, 1);
			
			if (initialized) {
				nativeSetWanderExtentFactor(m_MapView.mapSurface.nativeMapHandle, wanderExtentFactor);
			}
		}
		
		/**
		 * This gets the wander extent factor for the location symbol to use to wander within the view before panning.
		 * @return wander extent factor
		 */
		public float getWanderExtentFactor2() {
			return this.initialized ? nativeGetWanderExtentFactor(m_MapView.mapSurface.nativeMapHandle)
					: wanderExtentFactor;
		}

		/**
		 * This sets the navigation point height factor
		 * @param newNavigationPointHeightFactor The new factor for the height.
		 */
		public void setNavigationPointHeightFactor2(float newNavigationPointHeightFactor){
			// clamp value
			navigationPointHeightFactor = clamp(newNavigationPointHeightFactor, 0, 1);
			
			if (initialized) {
				nativeSetNavigationPointHeightFactor(m_MapView.mapSurface.nativeMapHandle,
						navigationPointHeightFactor);
			}
		}
		
		/**
		 * This gets the current navigation point height factor.
		 * @return the currently set navigation point height factor for this location display
		 */
		public float getNavigationPointHeightFactor2() {
			return this.initialized ? nativeGetNavigationPointHeightFactor(m_MapView.mapSurface
					.nativeMapHandle) : navigationPointHeightFactor;
		}

		/**
		 * Sets the location filter callback that is used to filter incoming location fixes.
		 * @param filter set the location filter callback
		 */
		public void setLocationFilterCallback2(LocationFilterCallback filter){
		  this.filterCallback = filter;
		}
		
		/**
		 * Gets the location filter callback that is used to filter incoming location fixes.
		 * @return the location filter callback for this location display, null if not set
		 */
		public LocationFilterCallback getLocationFilterCallback2() {
		  return this.filterCallback;
		}

		/**
		 * Updates the current location the MapView based on the latest found location
		 * @param location The new location
		 */
		private void pushLocationToNative(Location location) {
			final double xCoord = location.getLongitude();
			final double yCoord = location.getLatitude();
			final double accuracy = location.getAccuracy();
			final double heading = location.getBearing();
			final double speed = location.getSpeed();
			// Speed is sent as movement only when course display is wanted; 0 means native code
			// treats the device as not moving.
			final double movement = (useCourseSymbolOnMovement
					|| autoPanMode == AutoPanMode.NAVIGATION) ? speed : 0.0;

			// Update the new location on native
			nativeUpdateLocation(m_MapView.mapSurface.nativeMapHandle, xCoord, yCoord, accuracy,
					heading, movement);
		}
		
		/** Informs native that the location symbol should be reset to initial default */
		private void clearLocation() {
			// The last accepted fix is kept as the last known location. Because of that,
			// getLocation2 still returns it while paused, and the next fix goes through the
			// first-fix path.
			lastKnownLocation = location;
			location = null;

			// Revert the default location symbol to the acquiring location
			// symbol
			nativeSetDefaultSymbol(m_MapView.mapSurface.nativeMapHandle, acquiringSymbolJson);
			nativeSetCourseSymbol(m_MapView.mapSurface.nativeMapHandle, acquiringSymbolJson);
			nativeSetHeadingSymbol(m_MapView.mapSurface.nativeMapHandle, acquiringSymbolJson);
		}

		/** Unregisters all listeners */
		public void shutdown() {
			// Only a started tracker has registrations or native state to release.
			if (isStarted2()) {
				try {
					stop2();
				} catch (Exception e) {
					Log.e("ArcGIS", "Can not shutdown GPS", e);
				}
			}
		}

		/**
		 * Monitors location changes and notifies the LocationTracker when
		 * location changes occur
		 * 
		 */
		private class LocationUpdateListener implements LocationListener {

			/** Location has changed; the native layer is updated */
			@SuppressWarnings("deprecation")
			@Override
			public void onLocationChanged(Location l) {
				try {
				    boolean locationIsAcceptable = true;
				    // If we had a previous location, check accuracy
				    if(LocationTracker.this.location != null){

				      // A filter set by the caller replaces the default accuracy check completely.
				      // It is consulted only when an earlier fix has been accepted.
				      if(LocationTracker.this.filterCallback != null){
				        // Use the filter callback method to test this location
				        locationIsAcceptable = LocationTracker.this.filterCallback.canApplyNewLocation(LocationTracker.this.location, l);
				      } else {
				        // Basic accuracy calculation
				        double threshold = ACCURACY_MULTIPLIER * LocationTracker.this.location.getAccuracy();
				        double newLocAccuracy = l.getAccuracy();
				        // A fix is rejected only when three things hold at once: its accuracy
				        // radius exceeds 10 m, it exceeds three times the last accepted fix's
				        // accuracy, and it is less than 30 s newer. For example, if the last fix
				        // had 4 m accuracy, the threshold is 12 m, so a 15 m fix taken 5 s later
				        // is dropped. A 15 m fix taken 31 s later is accepted.
				        if(newLocAccuracy > ACCURACY_THRESHOLD_M && newLocAccuracy > threshold &&
				            (l.getTime() - LocationTracker.this.location.getTime()) < STALE_FIX_MS){
				          locationIsAcceptable = false;
				        }
				      }

				    } else {
				      /* Old location is null, this is the first valid fix we're getting so revert the location
						 * symbol to the default symbol.
						 */
						try {
							// On the first fix after start or pause, the acquiring symbols that
							// were pushed to native are replaced by the real default, course and
							// heading symbols.
							nativeSetDefaultSymbol(m_MapView.mapSurface.nativeMapHandle, defaultSymbolJson);
							nativeSetCourseSymbol(m_MapView.mapSurface.nativeMapHandle, courseSymbolJson);
							nativeSetHeadingSymbol(m_MapView.mapSurface.nativeMapHandle, headingSymbolJson);
						} catch (Exception e) {
							Log.w("ArcGIS",
									"Could not update the GPS symbols after obtaining a location fix. " +
									"There was a problem serializing the symbols to JSON");
						}
				    }
					
				    // A rejected fix is not stored or drawn, and it is not forwarded to the user
				    // listener.
				    if(locationIsAcceptable){
				      LocationTracker.this.location = l;
	
                      pushLocationToNative(l);
	
                      if(locationListener != null){
                        locationListener.onLocationChanged(l);
                      }
				    }

				} catch (NullPointerException ex) {
					if (m_MapView == null || m_MapView.isRecycled()) {
						return;
					}
					throw ex;
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (locationListener != null) {
					locationListener.onProviderDisabled(provider);
				}

				// If both providers are disabled, clear the location
				if (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					clearLocation();
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				// Any provider name other than GPS, compared without regard to case, is treated as
				// network.
				int providerInt = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? PROVIDER_GPS
						: PROVIDER_NETWORK;
				// This re-registers updates, which also pushes the provider's cached fix. It runs
				// even when the tracker is paused or not started.
				requestProviderUpdates(providerInt);
				if (locationListener != null) {
					locationListener.onProviderEnabled(provider);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				if (status == LocationProvider.AVAILABLE) {
					// When the provider becomes available, request its updates
					int providerInt = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? PROVIDER_GPS
							: PROVIDER_NETWORK;

					// Only AVAILABLE triggers re-registration. Other status changes are just
					// forwarded.
					requestProviderUpdates(providerInt);
				}

				if (locationListener != null) {
					locationListener.onStatusChanged(provider, status, extras);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Do nothing
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] valuesToUpdate;
			// Events from any other sensor type are ignored.
			int sensorType = event.sensor.getType();
			switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				valuesToUpdate = accelerometerValues;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				valuesToUpdate = magnetometerValues;
				break;
			default:
				// We should not be here.				
				return;
			}

			// Only x, y and z are copied. The fields hold the latest reading of each sensor,
			// shared between events.
			for (int i = 0; i < 3; i++) {
				valuesToUpdate[i] = event.values[i];
			}

			// This uses whichever of the two sensor arrays was filled most recently. Until both
			// sensors have reported, one array is still zeros, and the rotation matrix is used
			// only when this call returns true.
			boolean rotationOK = SensorManager.getRotationMatrix(rotationMatrix,
					remappedRotationMatrix, accelerometerValues, magnetometerValues);

			if (rotationOK) {
				// Get the orientation
				SensorManager.getOrientation(rotationMatrix, orientationAngles);

				// Convert the azimuth to degrees
				heading = orientationAngles[0] * radToDeg;

				// Reset angle if it's less than 0
				if (heading < 0) {
					// The azimuth comes back in radians from -pi to pi, so after conversion it
					// lies between -180 and 180. Adding 360 to negative values maps it onto 0 to
					// 360; for example, -90 becomes 270.
					heading += 360f;
				}

				/*
				 * Update the native layer only if the compass heading changes
				 * by more than 7.5 degrees.
				 */
				float difference = Math.abs(heading - lastHeading);
				// A heading is pushed only when it moves more than 7.5 degrees from the last
				// pushed one, and the upper bound treats values across north as close. For
				// example, 355 and 2 differ by 353, which is at least 352.5, so that 7 degree turn
				// through north is not pushed.
				if (difference > 7.5 && difference < 352.5) {
					lastHeading = heading;
					nativeUpdateHeading(m_MapView.mapSurface.nativeMapHandle, heading);
				}
			}
		}
	}
	
	/**
	 * Clamps a value between min and max values.
	 * @param value The value to clamp.
	 * @param min The low end of the range.
	 * @param max The high end of the range.
	 * @return A new value between min and max.
	 */
	private float clamp(float value, float min, float max) {
		// Bounds are inclusive, so min and max are returned unchanged. A NaN input fails both
		// comparisons and passes through as NaN.
		return value < min ? min : (value > max ? max : value);
	}
	
	/**
	 * Converts a value between 0 and 1 to a value between 0 and 255.
	 * @param opacityVal a number between 0 and 1
	 * @return the byte value of the opacity
	 */
	private int toAlpha(float opacityVal) {
		// Truncates rather than rounds, so only an opacity of exactly 1 reaches 255.
		return (int)(opacityVal * 255);
	}
	
	/**
	 * Converts an integer between 0 and 255 to a value between 0 and 1.
	 * @param value the alpha value
	 * @return representation of the alpha value in opacity form
	 */
	private float fromAlpha(int value) {
		return (float)value / (float)255;
	}
}
