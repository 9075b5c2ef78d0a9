/*
 * Marks a length unit as LINEAR and converts values to metres with the factor that Unit keeps.
 */
package com.esri.core.geometry;

/**
 * A unit of length, sized in metres.
 */
public class LinearUnit extends Unit {
	private static final long serialVersionUID = 1L;

	LinearUnit(int wkid, String name, double metersPerUnit) {
		super(wkid, name, metersPerUnit);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.LINEAR;
	}

	public double convertToMeters(double value) {
		// For example, 10 US feet give 10 × 1200/3937, about 3.048 metres.
		return value * factor;
	}
}
