package com.esri.core.tasks.na;

/**
 * Input for requesting the shape of route segment in the response.
 */
public enum NAOutputLine {

	/**
	 * No route geometry will be returned.
	 */
	NONE("esriNAOutputLineNone"),

	/**
	 * Route geometry as straight lines.
	 */
	STRAIGHT("esriNAOutputLineStraight"),

	/**
	 * Route geometry that matches the shape of the generated paths along the
	 * network.
	 */
	TRUE_SHAPE("esriNAOutputLineTrueShape"),

	/**
	 * Route geometry that matches the shape of the generated paths along the
	 * network, with measure values.
	 */
	TRUE_SHAPE_WITH_MEASURE("esriNAOutputLineTrueShapeWithMeasure");

	String mType;

	NAOutputLine(String type) {
		mType = type;
	}

	@Override
	public final String toString() {
		return mType;
	}

	/**
	 * Exact, case-sensitive match on the service string; unknown or null gives null.
	 */
	public static NAOutputLine get(String type) {
		for (NAOutputLine d : NAOutputLine.values()) {
			if (d.mType.equals(type))
				return d;
		}
		return null;
	}
}
