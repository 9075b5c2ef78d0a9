package com.esri.core.geometry;

/**
 * A unit of angle, sized in radians.
 */
class AngularUnit extends Unit {
	private static final long serialVersionUID = 1L;

	/**
	 * radiansPerUnit is the unit's size in radians, for example pi/180 ≈ 0.0174533 for a degree.
	 */
	AngularUnit(int wkid, String name, double radiansPerUnit) {
		super(wkid, name, radiansPerUnit);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.ANGULAR;
	}
}
