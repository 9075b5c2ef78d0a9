package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * generate parameters input for reverse geocoding.
 * 
 * 
 */
public class ReverseGeocodeParams extends ActionInput {
	/**
	 * serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The location to find an address, express as Geometry object.
	 */
	public Point location;

	/**
	 * The distance from the location.
	 */
	public double distance;

	/**
	 * The spatial reference of input location. If missing, the location is
	 * sent as plain x,y coordinates.
	 */
	public SpatialReference inSpatialReference;

	/**
	 * Out SpatialReference.
	 */
	public SpatialReference outSpatialReference;

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// With no input spatial reference the point goes as plain "x,y", e.g. "-117.19,34.05".
		// Otherwise it is sent as geometry JSON carrying that spatial reference.
		String location = inSpatialReference == null ? (this.location.getX() + "," + this.location.getY())
				: GeometryEngine.geometryToJson(inSpatialReference, this.location);
		params.put("location", location);
		// distance is always sent, and an unset field goes as "0.0".
		params.put("distance", String.valueOf(this.distance));

		if (outSpatialReference != null) {
			params.put("outSR", String.valueOf(outSpatialReference.getID()));
		}

		return params;
	}
}
