/*
 * Holds the inputs of a service area solve and converts them in both directions.
 * generateRequestParams adds this layer's fields, as strings, to the base parameters and joins the
 * two array fields with commas. fromJson fills a new instance from the layer description, offering
 * each key to readBaseField first. Facilities and returnFacilities are only written, never read
 * here. The private esriUnit lookup turns the unit text in the description back into a unit
 * constant by matching toString.
 */
package com.esri.core.internal.tasks.routing;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputPolygon;
import com.esri.core.tasks.na.NATravelDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters of a service area solve, and the service defaults read by
 * ServiceAreaTask.fetchServiceAreaInfo. Only returnFacilities is always sent; every other value
 * only when set, and a SERVER_DEFAULT travel direction or output polygon type is left to the
 * service.
 */
public class ServiceAreaInfo extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private NAFeatures facilities = null;
	/**
	 * Sent as one string joined with commas by joinObjects; read from a JSON array of numbers,
	 * e.g. [5, 10] gives {5.0, 10.0}.
	 */
	private Double[] defaultBreaks = null;
	private String[] excludeSourcesFromPolygons = null;
	/**
	 * The Boolean options are boxed so null means unset and is left out of the request; a set
	 * value is sent as "true" or "false".
	 */
	private Boolean mergeSimilarPolygonRanges = null;
	/**
	 * SERVER_DEFAULT is never sent, exactly like null, so the service's own polygon setting
	 * applies.
	 */
	private NAOutputPolygon outputPolygons = null;
	private Boolean overlapLines = null;
	private Boolean overlapPolygons = null;
	private Boolean splitLinesAtBreaks = null;
	private Boolean splitPolygonsAtBreaks = null;
	private Boolean trimOuterPolygon = null;
	private Double trimPolygonDistance = null;
	/**
	 * Sent as its toString and read back through esriUnit, so description text equal to a unit's
	 * toString maps to that unit.
	 */
	private Unit.EsriUnit trimPolygonDistanceUnits = null;
	/**
	 * Primitive and always sent, so an instance that is never changed still sends
	 * returnFacilities=false.
	 */
	private boolean returnFacilities = false;
	/**
	 * Sent as the decimal text of the long; fromJson takes it only from an integer token.
	 */
	private Long timeOfDay = null;
	/**
	 * SERVER_DEFAULT is never sent, same as null.
	 */
	private NATravelDirection travelDirection = null;

	public NAFeatures getFacilities() {
		return facilities;
	}

	public void setFacilities(NAFeatures value) {
		facilities = value;
	}

	public Double[] getDefaultBreaks() {
		return defaultBreaks;
	}

	public void setDefaultBreaks(Double[] value) {
		defaultBreaks = value;
	}

	public String[] getExcludeSourcesFromPolygons() {
		return excludeSourcesFromPolygons;
	}

	public void setExcludeSourcesFromPolygons(String[] value) {
		excludeSourcesFromPolygons = value;
	}

	public Boolean getMergeSimilarPolygonRanges() {
		return mergeSimilarPolygonRanges;
	}

	public void setMergeSimilarPolygonRanges(Boolean value) {
		mergeSimilarPolygonRanges = value;
	}

	public NAOutputPolygon getOutputPolygons() {
		return outputPolygons;
	}

	public void setOutputPolygons(NAOutputPolygon value) {
		outputPolygons = value;
	}

	public Boolean getOverlapLines() {
		return overlapLines;
	}

	public void setOverlapLines(Boolean value) {
		overlapLines = value;
	}

	public Boolean getOverlapPolygons() {
		return overlapPolygons;
	}

	public void setOverlapPolygons(Boolean value) {
		overlapPolygons = value;
	}

	public Boolean getSplitLinesAtBreaks() {
		return splitLinesAtBreaks;
	}

	public void setSplitLinesAtBreaks(Boolean value) {
		splitLinesAtBreaks = value;
	}

	public Boolean getSplitPolygonsAtBreaks() {
		return splitPolygonsAtBreaks;
	}

	public void setSplitPolygonsAtBreaks(Boolean value) {
		splitPolygonsAtBreaks = value;
	}

	public Boolean getTrimOuterPolygon() {
		return trimOuterPolygon;
	}

	public void setTrimOuterPolygon(Boolean value) {
		trimOuterPolygon = value;
	}

	public Double getTrimPolygonDistance() {
		return trimPolygonDistance;
	}

	public void setTrimPolygonDistance(Double value) {
		trimPolygonDistance = value;
	}

	public Unit.EsriUnit getTrimPolygonDistanceUnits() {
		return trimPolygonDistanceUnits;
	}

	public void setTrimPolygonDistanceUnits(Unit.EsriUnit value) {
		trimPolygonDistanceUnits = value;
	}

	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	public void setReturnFacilities(boolean value) {
		returnFacilities = value;
	}

	public Long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(Long value) {
		timeOfDay = value;
	}

	public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	public void setTravelDirection(NATravelDirection value) {
		travelDirection = value;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// Adds to the map from getBaseParams; a same-named key here would replace the base value.
		Map<String, String> params = getBaseParams();
		if (facilities != null)
			params.put("facilities", facilities.toJson());
		// Sent even when false, unlike every boxed option below.
		params.put("returnFacilities", Boolean.toString(returnFacilities));
		// Both array fields are joined into one comma-separated value rather than sent as a JSON
		// array.
		if (defaultBreaks != null)
			params.put("defaultBreaks", JsonGeneratorUtil.joinObjects(defaultBreaks, ","));
		if (excludeSourcesFromPolygons != null)
			params.put("excludeSourcesFromPolygons", JsonGeneratorUtil.joinObjects(excludeSourcesFromPolygons, ","));
		if (mergeSimilarPolygonRanges != null)
			params.put("mergeSimilarPolygonRanges", mergeSimilarPolygonRanges.toString());
		// Both the null check and the SERVER_DEFAULT check must pass before the key is added.
		if (outputPolygons != null && outputPolygons != NAOutputPolygon.SERVER_DEFAULT)
			params.put("outputPolygons", outputPolygons.toString());
		if (overlapLines != null)
			params.put("overlapLines", overlapLines.toString());
		if (overlapPolygons != null)
			params.put("overlapPolygons", overlapPolygons.toString());
		if (splitLinesAtBreaks != null)
			params.put("splitLinesAtBreaks", splitLinesAtBreaks.toString());
		if (splitPolygonsAtBreaks != null)
			params.put("splitPolygonsAtBreaks", splitPolygonsAtBreaks.toString());
		if (trimOuterPolygon != null)
			params.put("trimOuterPolygon", trimOuterPolygon.toString());
		if (trimPolygonDistance != null)
			params.put("trimPolygonDistance", trimPolygonDistance.toString());
		if (trimPolygonDistanceUnits != null)
			params.put("trimPolygonDistanceUnits", trimPolygonDistanceUnits.toString());
		if (timeOfDay != null)
			params.put("timeOfDay", timeOfDay.toString());
		if (travelDirection != null && travelDirection != NATravelDirection.SERVER_DEFAULT)
			params.put("travelDirection", travelDirection.toString());
		return params;
	}

	/**
	 * Reads the service defaults from the service area layer description. Returns null when the
	 * parser is not at an object start; unknown keys are skipped.
	 */
	public static ServiceAreaInfo fromJson(JsonParser jp) {
		// Returns null without building an instance when the parser is not at the object start.
		if (!JsonGeneratorUtil.isObjectStart(jp))
			return null;
		ServiceAreaInfo result = new ServiceAreaInfo();
		// Each pass reads one field; after handling, the parser must sit on the value's last token
		// so the loop's nextToken reaches the next name or END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			// Taken before any branch so that a JSON null clears the field instead of being
			// parsed.
			boolean isNull = jp.getCurrentToken() == JsonToken.VALUE_NULL;
			// Keys that readBaseField takes end the pass here, so the chain below never sees them.
			if (result.readBaseField(name, jp))
				continue;
			// Read only when the value is an array. A null or other value matches no later key
			// either, falls to skipChildren and leaves defaultBreaks null.
			if ("defaultBreaks".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				List<Double> breaks = new ArrayList<Double>();
				// Reads each element as a double until END_ARRAY, leaving the parser on that token
				// as the outer loop needs; e.g. [5, 10, 15] gives {5.0, 10.0, 15.0}, and [] gives
				// an empty array rather than null.
				while (jp.nextToken() != JsonToken.END_ARRAY)
					breaks.add(jp.getDoubleValue());
				result.defaultBreaks = breaks.toArray(new Double[breaks.size()]);
			} else if ("excludeSourcesFromPolygons".equals(name))
				result.excludeSourcesFromPolygons = isNull ? null : readStringArray(jp);
			else if ("mergeSimilarPolygonRanges".equals(name))
				result.mergeSimilarPolygonRanges = isNull ? null : jp.getBooleanValue();
			else if ("outputPolygons".equals(name))
				result.outputPolygons = isNull ? null : NAOutputPolygon.get(jp.getText());
			else if ("overlapLines".equals(name))
				result.overlapLines = isNull ? null : jp.getBooleanValue();
			else if ("overlapPolygons".equals(name))
				result.overlapPolygons = isNull ? null : jp.getBooleanValue();
			else if ("splitLinesAtBreaks".equals(name))
				result.splitLinesAtBreaks = isNull ? null : jp.getBooleanValue();
			else if ("splitPolygonsAtBreaks".equals(name))
				result.splitPolygonsAtBreaks = isNull ? null : jp.getBooleanValue();
			else if ("trimOuterPolygon".equals(name))
				result.trimOuterPolygon = isNull ? null : jp.getBooleanValue();
			else if ("trimPolygonDistance".equals(name))
				result.trimPolygonDistance = isNull ? null : jp.getDoubleValue();
			else if ("trimPolygonDistanceUnits".equals(name))
				result.trimPolygonDistanceUnits = isNull ? null : esriUnit(jp.getText());
			else if ("timeOfDay".equals(name) && jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
				result.timeOfDay = jp.getLongValue();
			else if ("travelDirection".equals(name))
				result.travelDirection = isNull ? null : NATravelDirection.get(jp.getText());
			else
				jp.skipChildren();
		}
		// Keys missing from the description keep the field initializers: returnFacilities false,
		// everything else null.
		return result;
	}

	/**
	 * The unit with this request name, or null for a name that is not one.
	 */
	private static Unit.EsriUnit esriUnit(String name) {
		// Linear scan over every constant, where the first whose toString equals the text wins; a
		// null name matches none, because equals(null) is false.
		for (Unit.EsriUnit unit : Unit.EsriUnit.values()) {
			if (unit.toString().equals(name))
				return unit;
		}
		// An unknown unit name yields null, so trimPolygonDistanceUnits stays unset instead of the
		// parse failing.
		return null;
	}
}
