package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;

public enum SlopeType {

	/**
	 * No slope type.
	 */
	NONE(0),

	/**
	 * Output raster will show surface in degrees.
	 */
	DEGREE(1),

	/**
	 * Output raster will show percent rise or slope.
	 */
	PERCENT_RISE(2),
	
	/**
	 * Output cell values can be scaled.
	 */
	SCALED(3);

	private final int value;

	/**
	 * The integer codes match the declaration order from NONE as 0 to SCALED as 3.
	 */
	private SlopeType(int value) {
		this.value = value;
	}

	public final void toJson(JsonGenerator j) {
		// Writes only the "slopeType" field with its integer code into the current object; the
		// caller opens and closes the object.
		JsonGeneratorUtil.writeIntField(j, "slopeType", value);
	}
}
