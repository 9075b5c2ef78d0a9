package com.esri.core.tasks.na;

/**
 * Input for requesting the shape of the process outputs to be returned.
 */
public enum NAOutputPolygon {
	/**
	 * Indicates that no polygons will be generated.
	 */
	NONE("esriNAOutputPolygonNone"),
	/**
	 * Simplified polygons.
	 */
	SIMPLIFIED("esriNAOutputPolygonSimplified"),
	/**
	 * Detailed polygons.
	 */
	DETAILED("esriNAOutputPolygonDetailed"),
	/**
	 * The polygon output is defined by the server.
	 */
	SERVER_DEFAULT("default");

	String mType;

	NAOutputPolygon(String type) {
		mType = type;
	}

	@Override
	public final String toString() {
		return mType;
	}

	/**
	 * Exact, case-sensitive match on the service string; "default" gives SERVER_DEFAULT, unknown
	 * or null gives null.
	 */
	public static NAOutputPolygon get(String type) {
		for (NAOutputPolygon d : NAOutputPolygon.values()) {
			if (d.mType.equals(type))
				return d;
		}
		return null;
	}
}
