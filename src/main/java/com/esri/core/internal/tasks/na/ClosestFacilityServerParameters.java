/*
 * Holds the inputs of a closest facility solve and converts them in both directions.
 * generateRequestParams adds this layer's fields, as strings, to the map from getBaseParams.
 * fromJson fills a new instance from a layer description, offering each key to readBaseField
 * before its own chain. This class reads no facilities, incidents, return flags, output type or
 * style name from the description; these are only written.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.internal.tasks.routing.TaskParameters;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NATimeOfDayUsage;
import com.esri.core.tasks.na.NATravelDirection;

import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters of a closest facility solve. The return flags are always sent; every other value only
 * when set, and a SERVER_DEFAULT travel direction or time of day usage is left to the service.
 * Missing facilities or incidents are reported by the service.
 */
public class ClosestFacilityServerParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized with toJson only when set; a null leaves the facilities key out of the request,
	 * and the same holds for incidents.
	 */
	private NAFeatures facilities = null;
	private NAFeatures incidents = null;
	/**
	 * returnCFRoutes starts true and the other three flags start false; all four are always sent,
	 * so these initial values reach the service unless a setter changes them.
	 */
	private boolean returnDirections = false;
	private boolean returnCFRoutes = true;
	private boolean returnFacilities = false;
	private boolean returnIncidents = false;
	/**
	 * An empty string is treated like null here and for the style name and time attribute name, so
	 * the key is left out.
	 */
	private String directionsLanguage = null;
	private DirectionsOutputType directionsOutputType = null;
	private String directionsStyleName = null;
	private DirectionsLengthUnit directionsLengthUnit = null;
	private String directionsTimeAttributeName = null;
	/**
	 * Boxed so null can mean unset; a null cutoff or facility count is not sent.
	 */
	private Double defaultCutoff = null;
	private Integer defaultTargetFacilityCount = null;
	/**
	 * SERVER_DEFAULT is never sent, exactly like null, so the service's own setting applies;
	 * timeOfDayUsage follows the same rule.
	 */
	private NATravelDirection travelDirection = null;
	/**
	 * Sent as the decimal text of the long. fromJson only takes it from an integer token, so a
	 * null or non-integer value in the description leaves it null.
	 */
	private Long timeOfDay = null;
	private NATimeOfDayUsage timeOfDayUsage = null;

	public NAFeatures getFacilities() {
		return facilities;
	}

	public void setFacilities(NAFeatures value) {
		facilities = value;
	}

	public NAFeatures getIncidents() {
		return incidents;
	}

	public void setIncidents(NAFeatures value) {
		incidents = value;
	}

	public boolean isReturnDirections() {
		return returnDirections;
	}

	public void setReturnDirections(boolean value) {
		returnDirections = value;
	}

	public boolean isReturnCFRoutes() {
		return returnCFRoutes;
	}

	public void setReturnCFRoutes(boolean value) {
		returnCFRoutes = value;
	}

	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	public void setReturnFacilities(boolean value) {
		returnFacilities = value;
	}

	public boolean isReturnIncidents() {
		return returnIncidents;
	}

	public void setReturnIncidents(boolean value) {
		returnIncidents = value;
	}

	public String getDirectionsLanguage() {
		return directionsLanguage;
	}

	public void setDirectionsLanguage(String value) {
		directionsLanguage = value;
	}

	public DirectionsOutputType getDirectionsOutputType() {
		return directionsOutputType;
	}

	public void setDirectionsOutputType(DirectionsOutputType value) {
		directionsOutputType = value;
	}

	public String getDirectionsStyleName() {
		return directionsStyleName;
	}

	public void setDirectionsStyleName(String value) {
		directionsStyleName = value;
	}

	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}

	public void setDirectionsLengthUnit(DirectionsLengthUnit value) {
		directionsLengthUnit = value;
	}

	public String getDirectionsTimeAttributeName() {
		return directionsTimeAttributeName;
	}

	public void setDirectionsTimeAttributeName(String value) {
		directionsTimeAttributeName = value;
	}

	public Double getDefaultCutoff() {
		return defaultCutoff;
	}

	public void setDefaultCutoff(Double value) {
		defaultCutoff = value;
	}

	public Integer getDefaultTargetFacilityCount() {
		return defaultTargetFacilityCount;
	}

	public void setDefaultTargetFacilityCount(Integer value) {
		defaultTargetFacilityCount = value;
	}

	public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	public void setTravelDirection(NATravelDirection value) {
		travelDirection = value;
	}

	public Long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(Long value) {
		timeOfDay = value;
	}

	public NATimeOfDayUsage getTimeOfDayUsage() {
		return timeOfDayUsage;
	}

	public void setTimeOfDayUsage(NATimeOfDayUsage value) {
		timeOfDayUsage = value;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// Adds to the map that getBaseParams returns; a key written here with the same name as a
		// base key would replace the base value.
		Map<String, String> params = getBaseParams();
		if (facilities != null)
			params.put("facilities", facilities.toJson());
		if (incidents != null)
			params.put("incidents", incidents.toJson());
		// Boolean.toString gives "true" or "false", e.g. returnDirections left at false still
		// sends returnDirections=false.
		params.put("returnCFRoutes", Boolean.toString(returnCFRoutes));
		params.put("returnDirections", Boolean.toString(returnDirections));
		params.put("returnFacilities", Boolean.toString(returnFacilities));
		params.put("returnIncidents", Boolean.toString(returnIncidents));
		if (directionsLanguage != null && directionsLanguage.length() > 0)
			params.put("directionsLanguage", directionsLanguage);
		if (directionsOutputType != null)
			params.put("directionsOutputType", directionsOutputType.toString());
		if (directionsStyleName != null && directionsStyleName.length() > 0)
			params.put("directionsStyleName", directionsStyleName);
		// The request key is plural, directionsLengthUnits, while the field is singular; fromJson
		// reads the same plural key back.
		if (directionsLengthUnit != null)
			params.put("directionsLengthUnits", directionsLengthUnit.toString());
		// Written under directionsTimeAttributeName, while fromJson fills this field from the
		// description key directionsTimeAttribute.
		if (directionsTimeAttributeName != null && directionsTimeAttributeName.length() > 0)
			params.put("directionsTimeAttributeName", directionsTimeAttributeName);
		// Double.toString gives the Java form, e.g. a cutoff of 15 is sent as "15.0".
		if (defaultCutoff != null)
			params.put("defaultCutoff", defaultCutoff.toString());
		if (defaultTargetFacilityCount != null)
			params.put("defaultTargetFacilityCount", defaultTargetFacilityCount.toString());
		if (travelDirection != null && travelDirection != NATravelDirection.SERVER_DEFAULT)
			params.put("travelDirection", travelDirection.toString());
		if (timeOfDay != null)
			params.put("timeOfDay", timeOfDay.toString());
		if (timeOfDayUsage != null && timeOfDayUsage != NATimeOfDayUsage.SERVER_DEFAULT)
			params.put("timeOfDayUsage", timeOfDayUsage.toString());
		return params;
	}

	/**
	 * Reads the service defaults from the closest facility layer description. Returns null when
	 * the parser is not at an object start; unknown keys are skipped.
	 */
	public static ClosestFacilityServerParameters fromJson(JsonParser jp) {
		// Returns null without building an instance when the parser is not at the object start.
		if (!JsonGeneratorUtil.isObjectStart(jp))
			return null;
		ClosestFacilityServerParameters result = new ClosestFacilityServerParameters();
		// Each pass handles one field. The current token is its name, the next call moves onto its
		// value, and handling must leave the parser on the value's last token so the loop's
		// nextToken reaches the next name or END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			// Computed before any branch so that a JSON null clears the field instead of being
			// parsed; e.g. "defaultCutoff": null leaves defaultCutoff null rather than reading a
			// number.
			boolean isNull = jp.getCurrentToken() == JsonToken.VALUE_NULL;
			// Keys that readBaseField takes end the pass here, so a key name it handles never
			// reaches the chain below.
			if (result.readBaseField(name, jp))
				continue;
			// Any key not in this chain is passed over by skipChildren, which skips a whole object
			// or array and leaves a scalar in place. timeOfDay is read only from an integer token;
			// a null or other token falls through to skipChildren, and the field stays null.
			if ("directionsLanguage".equals(name))
				result.directionsLanguage = isNull ? null : jp.getText();
			else if ("directionsLengthUnits".equals(name))
				result.directionsLengthUnit = isNull ? null : DirectionsLengthUnit.get(jp.getText());
			else if ("directionsTimeAttribute".equals(name))
				result.directionsTimeAttributeName = isNull ? null : jp.getText();
			else if ("defaultCutoff".equals(name))
				result.defaultCutoff = isNull ? null : jp.getDoubleValue();
			else if ("defaultTargetFacilityCount".equals(name))
				result.defaultTargetFacilityCount = isNull ? null : jp.getIntValue();
			else if ("travelDirection".equals(name))
				result.travelDirection = isNull ? null : NATravelDirection.get(jp.getText());
			else if ("timeOfDay".equals(name) && jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
				result.timeOfDay = jp.getLongValue();
			else if ("timeOfDayUsage".equals(name))
				result.timeOfDayUsage = isNull ? null : NATimeOfDayUsage.get(jp.getText());
			else
				jp.skipChildren();
		}
		// Keys missing from the description keep the field initializers: returnCFRoutes true, the
		// other flags false, the rest null.
		return result;
	}
}
