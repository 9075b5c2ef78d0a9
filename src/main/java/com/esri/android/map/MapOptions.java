package com.esri.android.map;

import java.util.Locale;

/**
 * Options a {@link MapView} is built from: the base map type and, optionally, a center in
 * latitude and longitude (WGS 84) with the level of detail to show it at.
 */
public class MapOptions {

	/**
	 * The base maps a MapView can be built on. Each type names the tiled map services that make
	 * it up, in the order MapView adds them (the last one ends up at the bottom).
	 */
	public enum MapType {
		STREETS("https://basemaps.example/rest/services/Streets/MapServer"),
		TOPO("https://basemaps.example/rest/services/Topographic/MapServer"),
		GRAY("https://basemaps.example/rest/services/Light_Gray/MapServer"),
		// imagery with the place labels drawn over it
		HYBRID("https://basemaps.example/rest/services/Imagery_Labels/MapServer",
				"https://basemaps.example/rest/services/Imagery/MapServer"),
		// MapView shows this type with an OpenStreetMapLayer, which knows its own tile servers
		OSM();

		private final String[] urls;

		private MapType(String... urls) {
			this.urls = urls;
		}

		/**
		 * @return the URLs of the tiled map services of this base map.
		 */
		public String[] getUrls() {
			// Returns a copy so callers cannot change the array the enum constant shares. OSM
			// gives an empty array.
			return urls.clone();
		}

		/**
		 * Finds a map type by its name, ignoring case (for example "topo").
		 */
		public static MapType fromName(String name) {
			// Locale.ENGLISH keeps upper-casing independent of the device locale, where a Turkish
			// locale would turn "i" into a dotted capital. An unknown name throws
			// IllegalArgumentException.
			return valueOf(name.toUpperCase(Locale.ENGLISH));
		}
	}

	MapType mapType;

	/**
	 * Holds the latitude set by setCenter; centerY holds the longitude.
	 */
	double centerX;

	double centerY;

	/**
	 * Stays 0 when no zoom is set. The value is not checked against the base layer's levels.
	 */
	int zoomLevel;

	// no center given: the map keeps the extent of its base layer
	boolean centerDisabled = true;

	public MapOptions(MapType mapType) {
		this.mapType = mapType;
	}

	/**
	 * The center is given latitude first, then longitude.
	 */
	public MapOptions(MapType mapType, double latitude, double longitude, int zoomLevel) {
		this(mapType);
		setCenter(latitude, longitude);
		setZoom(zoomLevel);
	}

	/**
	 * Sets the center the map shows once its base layer is loaded.
	 */
	public void setCenter(double latitude, double longitude) {
		centerX = latitude;
		centerY = longitude;
		centerDisabled = false;
	}

	/**
	 * Sets the level of detail of the base layer to show the center at.
	 */
	public void setZoom(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
