/*
 * Holds a service area solve result parsed from a JSON response: polygons, polylines and
 * facilities, plus the barriers and messages it inherits. fromJson walks one JSON object, assigns
 * each known key to its field and skips the rest. Each getter wraps the stored graphics and
 * spatial reference in a new FeatureSet, or returns null when that part was absent.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureSet;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * There is no explicit constructor, so every field stays null until fromJson assigns it.
 */
public class ServiceAreaResult extends NAResult {

	private FeatureSet serviceAreaPolygons;

	private FeatureSet serviceAreaPolylines;

	private FeatureSet facilities;

	/**
	 * Gets the service area polygons.
	 * 
	 * @return the service area polygons.
	 */
	public FeatureSet getServiceAreaPolygons() {
		// The returned set is new but shares the stored graphics and spatial reference; it is null
		// when no polygons were parsed.
		FeatureSet fs;
		if (serviceAreaPolygons == null)
			fs = null;
		else {
			fs = new FeatureSet();
			fs.setGraphics(serviceAreaPolygons.getGraphics());
			fs.setSpatialReference(serviceAreaPolygons.getSpatialReference());
		}
		return fs;
	}

	/**
	 * Gets the service area polylines.
	 * 
	 * @return the service area polylines.
	 */
	public FeatureSet getServiceAreaPolylines() {
		FeatureSet fs;
		if (serviceAreaPolylines == null)
			fs = null;
		else {
			fs = new FeatureSet();
			fs.setGraphics(serviceAreaPolylines.getGraphics());
			fs.setSpatialReference(serviceAreaPolylines.getSpatialReference());
		}
		return fs;
	}

	/**
	 * Gets the facilities.
	 * 
	 * @return the facilities.
	 */
	public FeatureSet getFacilities() {
		FeatureSet fs;
		if (facilities == null)
			fs = null;
		else {
			fs = new FeatureSet();
			fs.setGraphics(facilities.getGraphics());
			fs.setSpatialReference(facilities.getSpatialReference());
		}
		return fs;
	}

	public static ServiceAreaResult fromJson(JsonParser jp)
			throws JsonParseException {

		ServiceAreaResult result = null;

		// Returns null when the parser is not at an object start, so callers must check for null.
		if (JsonGeneratorUtil.isObjectStart(jp)) {
			result = new ServiceAreaResult();

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken(); // point to the value

				// The JSON key "barriers" fills pointBarriers, while the polyline and polygon
				// barriers use their own keys.
				if ("saPolygons".equals(name))
					result.serviceAreaPolygons = FeatureSet.fromJson(jp, false,
							-1);
				else if ("saPolylines".equals(name))
					result.serviceAreaPolylines = FeatureSet.fromJson(jp,
							false, -1);
				else if ("facilities".equals(name))
					result.facilities = FeatureSet.fromJson(jp, false, -1);
				else if ("barriers".equals(name))
					result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
				else if ("polylineBarriers".equals(name))
					result.polylineBarriers = FeatureSet
							.fromJson(jp, false, -1);
				else if ("polygonBarriers".equals(name))
					result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
				else if ("messages".equals(name)) {
					// messages is only replaced when the value is an array; each element is parsed
					// by NAMessage.fromJson.
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						result.messages = new ArrayList<NAMessage>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							NAMessage m = NAMessage.fromJson(jp);
							result.messages.add(m);
						}
					}
				} else {
					// Unrecognised keys are skipped together with their nested content.
					jp.skipChildren();
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Unlike RouteResult, both hashCode and equals fold in the superclass state before this
		// class's three feature sets.
		int result = super.hashCode();
		result = prime
				* result
				+ ((serviceAreaPolygons == null) ? 0 : serviceAreaPolygons
						.hashCode());
		result = prime
				* result
				+ ((serviceAreaPolylines == null) ? 0 : serviceAreaPolylines
						.hashCode());
		result = prime * result
				+ ((facilities == null) ? 0 : facilities.hashCode());
		return result;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals runs before the class check, so a null or unrelated obj is rejected there
		// first.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceAreaResult other = (ServiceAreaResult) obj;
		if (serviceAreaPolygons == null) {
			if (other.serviceAreaPolygons != null)
				return false;
		} else if (!serviceAreaPolygons.equals(other.serviceAreaPolygons))
			return false;
		if (serviceAreaPolylines == null) {
			if (other.serviceAreaPolylines != null)
				return false;
		} else if (!serviceAreaPolylines.equals(other.serviceAreaPolylines))
			return false;
		if (facilities == null) {
			if (other.facilities != null)
				return false;
		} else if (!facilities.equals(other.facilities))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the facilities appear in the text, not the polygons or polylines.
		return "ServiceAreaResult [Facilities=" + facilities + "]";
	}

}
