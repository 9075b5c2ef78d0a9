package com.esri.core.tasks.na;

/**
 * The units for a network cost
 * {@linkplain NetworkDescription#getCostAttributes() attribute}.
 */
public enum AttributeUnits {
	/**
	 * Units are not known or unset.
	 */
	UNKNOWN("esriUnknownUnits"),
	/**
	 * Feet.
	 */
	FEET("esriNAUFeet"),
	/**
	 * Miles.
	 */
	MILES("esriNAUMiles"),
	/**
	 * Meters.
	 */
	METERS("esriNAUMeters"),
	/**
	 * Kilometers.
	 */
	KILOMETERS("esriNAUKilometers"),
	/**
	 * Nautical Miles.
	 */
	NAUTICAL_MILES("esriNAUNauticalMiles"),
	/**
	 * Decimal Degrees.
	 */
	DECIMAL_DEGREES("esriNAUDecimalDegrees"),
	/**
	 * Minutes.
	 */
	MINUTES("esriNAUMinutes"),
	/**
	 * Hours.
	 */
	HOURS("esriNAUHours"),
	/**
	 * Seconds.
	 */
	SECONDS("esriNAUSeconds"),
	/**
	 * Days.
	 */
	DAYS("esriNAUDays"),
	/**
	 * Inches.
	 */
	INCHES("esriNAUInches"),
	/**
	 * Millimeters.
	 */
	MILLIMETERS("esriNAUMillimeters"),
	/**
	 * Centimeters.
	 */
	CENTIMETERS("esriNAUCentimeters"),
	/**
	 * Decimeters.
	 */
	DECIMETERS("esriNAUDecimeters"),
	/**
	 * Yards.
	 */
	YARDS("esriNAUYards");
	
	private String mType;
	
	private AttributeUnits(String type)
	{
		mType = type;
	}

	/**
	 * Compares against the service string (for example "esriNAUMiles"), not the constant name. A
	 * null or unrecognized string falls back to UNKNOWN, never null.
	 */
	public static AttributeUnits fromString(String type)
	{
		for (AttributeUnits a : values())
		{
			if (a.mType.equals(type))
				return a;
		}
		return UNKNOWN;
	}
	
	/**
	 * Maps by declaration order: 0 is UNKNOWN, 1 is FEET, and so on. Out-of-range input returns
	 * null, so reordering or inserting constants changes the mapping.
	 */
	static AttributeUnits fromInteger(int value)
	{
		AttributeUnits[] units = AttributeUnits.values();
		if (value<0 || value >= units.length)
			return null;
		return units[value];
	}
	
	/**
	 * Attribute units are a measure of length.
	 */
	static boolean isLengthUnit(AttributeUnits a) {
		return a != UNKNOWN && !isTimeUnit(a);
	}
	
	/**
	 * Attribute units are a measure of time.
	 */
	static boolean isTimeUnit(AttributeUnits a) {
		return a == HOURS || a == MINUTES || a == SECONDS || a == DAYS;
	}
};
