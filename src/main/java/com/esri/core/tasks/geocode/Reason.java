/*
 * Defines a fixed set of reason constants and maps an integer code to the constant at that
 * position in declaration order.
 */
package com.esri.core.tasks.geocode;

enum Reason {
	FILE_NOT_FOUND, UNSUPPORTED_FILE_FORMAT, UNSUPPORTED_SPATIAL_REFERENCE, UNSUPPORTED_PROJECTION_TRANSFORMATION, GEOCODER_CREATION, INTERSECTIONS_NOT_SUPPORTED, UNINITIALIZED_GEOCODE_TASK, INVALID_LOCATOR_PROPERITES, REQUIRED_FIELD_MISSING, CANNOT_READ_ADDRESS, INTERNAL_ERROR, REVERSE_GEOCODING_NOT_SUPPORTED;

	static Reason fromInteger(int x) {
		Reason[] values = Reason.values();
		// Codes 0 to 11 map to the constants in order, so 0 gives FILE_NOT_FOUND; -1 or 12 gives
		// null, and reordering the constants changes every mapping.
		return x >= 0 && x < values.length ? values[x] : null;
	}
}
