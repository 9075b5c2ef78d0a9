package com.esri.core.tasks.na;

/**
 * The unit for distance measurement.
 */
public enum NADistanceUnit {

	/**
	 * Unknown distance unit.
	 */
	UNKNOWN("esriUnknownUnits"), 
	/**
	 * Centimeters.
	 */
	CENTIMETERS("esriNAUCentimeters"),
	/**
	 * Decimal degrees.
	 */
	DECIMAL_DEGREES("esriNAUDecimalDegrees"),
	/**
	 * Decimeters.
	 */
	DECIMETERS("esriNAUDecimeters"),
	/**
	 * Feet.
	 */
	FEET("esriNAUFeet"),
	/**
	 * Inches.
	 */
	INCHES("esriNAUInches"), 
	/**
	 * Kilometers.
	 */
	KILOMETERS("esriNAUKilometers"),
	/**
	 * Meters.
	 */
	METERS("esriNAUMeters"), 
	/**
	 * Miles.
	 */
	MILES("esriNAUMiles"), 
	/**
	 * Millimeters.
	 */
	MILLIMETERS("esriNAUMillimeters"),
	/**
	 * Nautical miles.
	 */
	NAUTICAL_MILES("esriNAUNauticalMiles"),
	/**
	 * Points.
	 */
	POINTS("esriNAUPoints"),
	/**
	 * Yards.
	 */
	YARDS("esriNAUYards"),
	/**
	 * The distance unit is defined by the server.
	 */
	SERVER_DEFAULT("default");

	/**
	 * The service string written by toString and matched by get.
	 */
	String mType;

	private NADistanceUnit(String type) {
		mType = type;
	}

	@Override
	public final String toString() {
		return mType;
	}

	/**
	 * Matches the service string exactly and case-sensitively, for example "esriNAUMeters" gives
	 * METERS; unknown or null input gives null.
	 */
	public static NADistanceUnit get(String type) {
		for (NADistanceUnit d : NADistanceUnit.values()) {
			if (d.mType.equals(type))
				return d;
		}
		return null;
	}
}
