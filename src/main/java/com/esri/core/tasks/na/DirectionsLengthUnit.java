/*
 * Four directions length units, each paired with a service string. toString returns that string,
 * and get maps the string back to its constant.
 */
package com.esri.core.tasks.na;

/**
 * An enumeration of the turn-by-turn directions length units.
 */
public enum DirectionsLengthUnit  {
	/**
	 * Feet.
	 */
	FEET("esriNAUFeet"),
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
	MILES("esriNAUMiles");
	
	String mType;
	private DirectionsLengthUnit(String type)
	{
		mType = type;
	}
	
	public final String toString() {
		return mType;
	}
	
	/**
	 * Returns null when no constant matches, including when type is null.
	 */
	public static DirectionsLengthUnit get(String type)
	{
		for (DirectionsLengthUnit a :
			DirectionsLengthUnit.values())
		{
			if (a.mType.equals(type))
				return a;
		}
		return null;
	}
};
