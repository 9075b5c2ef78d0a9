package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A unit of measure of a spatial reference: linear (map units of a projected
 * or local system) or angular (a geographic system). Each unit keeps its size
 * in the base unit of its kind: metres or radians.
 */
public abstract class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum UnitType {
		ANGULAR, LINEAR
	}

	/**
	 * Units for distances and precisions in task requests, by their REST
	 * names.
	 */
	public static enum EsriUnit {
		UNKNOWN("esriUnknownUnits"), INCHES("esriInches"), POINTS("esriPoints"), FEET("esriFeet"), YARDS(
				"esriYards"), MILES("esriMiles"), NAUTICAL_MILES("esriNauticalMiles"), MILLIMETERS("esriMillimeters"), CENTIMETERS(
				"esriCentimeters"), METERS("esriMeters"), KILOMETERS("esriKilometers"), DECIMAL_DEGREES(
				"esriDecimalDegrees"), DECIMETERS("esriDecimeters");

		private final String name;

		private EsriUnit(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Gives the REST name, such as "esriMeters", not the constant's name.
			return name;
		}
	}

	private final int wkid;
	private final String name;
	/* Size of one unit in metres (linear) or radians (angular). */
	final double factor;

	Unit(int wkid, String name, double factor) {
		this.wkid = wkid;
		this.name = name;
		this.factor = factor;
	}

	public abstract UnitType getUnitType();

	/**
	 * Creates a unit from its well-known ID.
	 * 
	 * @throws IllegalArgumentException
	 *             for an ID that is not a known unit.
	 */
	public static Unit create(int wkid) {
		switch (wkid) {
		case 9001:
			return new LinearUnit(wkid, "Meter", 1.0);
		case 9002:
			return new LinearUnit(wkid, "Foot", 0.3048);
		case 9003:
			// The US survey foot is exactly 1200/3937 m, about 0.3048006 m, a little longer than
			// the international foot.
			return new LinearUnit(wkid, "Foot_US", 1200.0 / 3937.0);
		case 9030:
			return new LinearUnit(wkid, "Nautical_Mile", 1852.0);
		case 9036:
			return new LinearUnit(wkid, "Kilometer", 1000.0);
		case 9093:
			return new LinearUnit(wkid, "Statute_Mile", 1609.344);
		case 9096:
			return new LinearUnit(wkid, "Yard", 0.9144);
		case 9101:
			return new AngularUnit(wkid, "Radian", 1.0);
		case 9102:
			// Angular sizes are in radians, so one degree is pi/180, about 0.0174533.
			return new AngularUnit(wkid, "Degree", Math.PI / 180.0);
		case 9103:
			return new AngularUnit(wkid, "Minute", Math.PI / 10800.0);
		case 9104:
			return new AngularUnit(wkid, "Second", Math.PI / 648000.0);
		case 9105:
			return new AngularUnit(wkid, "Grad", Math.PI / 200.0);
		}
		throw new IllegalArgumentException("Unknown unit ID: " + wkid);
	}

	/**
	 * Creates the unit of a spatial reference from its well-known text: the
	 * UNIT[name, size(, AUTHORITY[...,id])] directly inside the outer system.
	 * A GEOGCS has an angular unit, any other system a linear one. Returns
	 * null when the text has no such unit.
	 */
	static Unit createFromWkt(String wkt) {
		int open = wkt.indexOf('[');
		if (open < 0)
			return null;
		// Only the keyword before the first bracket decides the kind. GEOGCS gives angular, while
		// PROJCS or anything else gives linear.
		boolean angular = wkt.substring(0, open).trim().equalsIgnoreCase("GEOGCS");
		int depth = 0;
		boolean quoted = false;
		for (int i = open; i < wkt.length(); i++) {
			char c = wkt.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (quoted) {
				continue;
			} else if (c == '[' || c == '(') {
				depth++;
			} else if (c == ']' || c == ')') {
				depth--;
			} else if (depth == 1 && wkt.regionMatches(true, i, "UNIT[", 0, 5)
					&& (i == 0 || !Character.isLetter(wkt.charAt(i - 1)))) {
				return parseUnit(wkt.substring(i + 5), angular);
			}
		}
		return null;
	}

	/* Reads name, size and the optional authority ID after "UNIT[". */
	private static Unit parseUnit(String body, boolean angular) {
		int q1 = body.indexOf('"');
		int q2 = body.indexOf('"', q1 + 1);
		String name = body.substring(q1 + 1, q2);
		int comma = body.indexOf(',', q2);
		// The size runs up to the next comma or closing bracket.
		int end = comma + 1;
		while (end < body.length() && ",]".indexOf(body.charAt(end)) < 0)
			end++;
		double factor = Double.parseDouble(body.substring(comma + 1, end).trim());
		int wkid = 0;
		// A comma after the size means an AUTHORITY follows, and its last value is the ID:
		// AUTHORITY["EPSG",9001] gives 9001. An ID that is not a number leaves wkid at 0.
		if (body.charAt(end) == ',') {
			int close = body.indexOf(']', end);
			String authority = body.substring(end + 1, close);
			int idComma = authority.lastIndexOf(',');
			if (idComma >= 0) {
				try {
					wkid = Integer.parseInt(authority.substring(idComma + 1).replace("\"", "").trim());
				} catch (NumberFormatException e) {
					wkid = 0;
				}
			}
		}
		return angular ? new AngularUnit(wkid, name, factor) : new LinearUnit(wkid, name, factor);
	}

	/**
	 * Converts a value between two units of the same type.
	 * 
	 * @throws IllegalArgumentException
	 *             when the units are of different types.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		if (from.getUnitType() != to.getUnitType())
			throw new IllegalArgumentException("Cannot convert " + from.getUnitType() + " units to "
					+ to.getUnitType() + " units");
		// Converts through the base unit. For example, 1 Statute_Mile in Kilometer is 1 * 1609.344
		// / 1000 = 1.609344.
		return value * from.factor / to.factor;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [wkid=" + wkid + ", name=" + name + ", factor=" + factor + "]";
	}
}
