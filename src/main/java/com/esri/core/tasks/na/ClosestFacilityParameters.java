package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.na.ClosestFacilityServerParameters;

/**
 * Parameters for configuration of the network analyst service solving a find
 * closest facility task. The facilities and incidents are given as
 * <code>NAFeatures</code> objects. The <code>NATravelDirection</code>
 * specifies the direction of travel between incidents and facilities.
 */
public class ClosestFacilityParameters extends NAParameters {

	/**
	 * Every accessor below casts _params, so _params must always hold a
	 * ClosestFacilityServerParameters or they throw ClassCastException.
	 */
	public ClosestFacilityParameters() {
		_params = new ClosestFacilityServerParameters();
	}
	
	/**
	 * Package-private typed view of _params, used by the task when it builds the server request.
	 */
	ClosestFacilityServerParameters getParams() {
		return (ClosestFacilityServerParameters) _params;
	}
	
	/**
	 * Object to specify one or more facilities, in the form of {@link NAFeatures}.
	 * @return Facilities.
	 */
	public NAFeatures getFacilities() {
		return ((ClosestFacilityServerParameters)_params).getFacilities();
	}
	
	/**
	 * Sets the features to be used as facilities for this task.
	 * @param facilities The new set of facilities.
	 */
	public void setFacilities(NAFeatures facilities) {
		((ClosestFacilityServerParameters)_params).setFacilities(facilities);
	}
	
	/**
	 * Object to specify one or more incidents, in the form of {@link NAFeatures}.
	 * @return Incidents.
	 */
	public NAFeatures getIncidents() {
		return ((ClosestFacilityServerParameters)_params).getIncidents();
	}

	/**
	 * Sets the features to be used as incidents for this task.
	 * @param incidents The new set of incidents.
	 */
	public void setIncidents(NAFeatures incidents) {
		((ClosestFacilityServerParameters)_params).setIncidents(incidents);
	}
	
	/**
	 * Indicates whether the results include directions.
	 * @return True if the results include directions, false otherwise.
	 */
	public boolean isReturnDirections() {
		return ((ClosestFacilityServerParameters)_params).isReturnDirections();
	}
	
	/**
	 * Sets whether the results include directions.
	 * @param value True if the results include directions, false otherwise.
	 */
	public void setReturnDirections(boolean value) {
		((ClosestFacilityServerParameters)_params).setReturnDirections(value);
	}

	/**
	 * Indicates the language in which directions are returned, given as a
	 * language code such as "fr-ca".
	 * @return Directions language.
	 */
	public String getDirectionsLanguage() {
		return ((ClosestFacilityServerParameters)_params).getDirectionsLanguage();
	}
	
	/**
	 * Sets the language in which directions are returned.
	 * @param language Directions language.
	 */
	public void setDirectionsLanguage(String language) {
		((ClosestFacilityServerParameters)_params).setDirectionsLanguage(language);
	}
	
	/**
	 * The type of directions output, one of the values of
	 * {@link DirectionsOutputType}.
	 * 
	 * @return Directions output type.
	 */
	public DirectionsOutputType getDirectionsOutputType() {
		return ((ClosestFacilityServerParameters)_params).getDirectionsOutputType();
	}

	/**
	 * Sets the type of directions output.
	 * @param type Directions output type.
	 */
	public void setDirectionsOutputType(DirectionsOutputType type) {
		((ClosestFacilityServerParameters)_params).setDirectionsOutputType(type);
	}

	/**
	 * The formatting style of the directions.
	 * @return The formatting style name.
	 */
	public String getDirectionsStyleName() {
		return ((ClosestFacilityServerParameters)_params).getDirectionsStyleName();
	}
	
	/**
	 * Sets the formatting style of the directions.
	 * @param name The formatting style name.
	 */
	public void setDirectionsStyleName(String name) {
		((ClosestFacilityServerParameters)_params).setDirectionsStyleName(name);
	}
	
	/**
	 * The distance unit value used in turn-by-turn directions. The value must be one of
	 * the following enumeration {@link DirectionsLengthUnit}.
	 * @return Length units for directions.
	 */
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return ((ClosestFacilityServerParameters)_params).getDirectionsLengthUnit();
	}
	
	/**
	 * Sets the length units to be used for the generated directions.
	 * 
	 * @param unit Length units for directions.
	 */
	public void setDirectionsLengthUnit(DirectionsLengthUnit unit) {
		((ClosestFacilityServerParameters)_params).setDirectionsLengthUnit(unit);
	}
	
	/**
	 * The name of the network attribute to use for the drive time field in the
	 * returned directions.
	 * @return Name of the drive time field.
	 */
	public String getDirectionsTimeAttributeName() {
		return ((ClosestFacilityServerParameters)_params).getDirectionsTimeAttributeName();
	}
	
	/**
	 * Sets the attribute name to be used for the directions drive time field.
	 * @param name Name of the drive time field.
	 */
	public void setDirectionsTimeAttributeName(String name) {
		((ClosestFacilityServerParameters)_params).setDirectionsTimeAttributeName(name);
	}
	
	/**
	 * Indicates whether to return the routes which connect facilities and incidents.
	 * @return True if solver will return routes, false otherwise.
	 */
	public boolean isReturnCFRoutes() {
		return ((ClosestFacilityServerParameters)_params).isReturnCFRoutes();
	}
	
	/**
	 * Sets whether to return the routes which connect facilities and incidents.
	 * @param value True if solver will return routes, false otherwise.
	 */
	public void setReturnCFRoutes(boolean value) {
		((ClosestFacilityServerParameters)_params).setReturnCFRoutes(value);
	}
	
	/**
	 * Indicates whether solution should return facilities, if any, in the feature set
	 * result.
	 * @return True if resulting feature set will include facilities, false otherwise.
	 */
	public boolean isReturnFacilities() {
		return ((ClosestFacilityServerParameters)_params).isReturnFacilities();
	}

	/**
	 * Sets whether solution should return facilities in the feature set result.
	 * @param returnFacilities True if the feature set in the result should include facilities,
	 * false otherwise.
	 */
	public void setReturnFacilities(boolean returnFacilities) {
		((ClosestFacilityServerParameters)_params).setReturnFacilities(returnFacilities);
	}
	
	/**
	 * Indicates whether solution should return incidents, if any, in the feature set
	 * result.
	 * @return True if results will have incidents, false otherwise.
	 */
	public boolean isReturnIncidents() {
		return ((ClosestFacilityServerParameters)_params).isReturnIncidents();
	}

	/**
	 * Sets whether solution should return incidents in the result feature set.
	 * @param value True if solution result should return a feature set with incidents, false
	 * otherwise.
	 */
	public void setReturnIncidents(boolean value) {
		((ClosestFacilityServerParameters)_params).setReturnIncidents(value);
	}
	
	/**
	 * Specifies the maximum cutoff value used in the analysis.
	 * @return Maximum cutoff value.
	 */
	public Double getDefaultCutoff() {
		return ((ClosestFacilityServerParameters)_params).getDefaultCutoff();
	}
	
	/**
	 * Sets the maximum cutoff value for the analysis.
	 * @param cutoff Maximum cutoff value.
	 */
	public void setDefaultCutoff(Double cutoff) {
		((ClosestFacilityServerParameters)_params).setDefaultCutoff(cutoff);
	}
	
	/**
	 * Defines how many facilities to route to from the input location.
	 * @return Maximum facility count.
	 */
	public Integer getDefaultTargetFacilityCount() {
		return ((ClosestFacilityServerParameters)_params).getDefaultTargetFacilityCount();
	}
	
	/**
	 * Sets the maximum facility count.
	 * @param count Maximum facility count.
	 */
	public void setDefaultTargetFacilityCount(Integer count) {
		((ClosestFacilityServerParameters)_params).setDefaultTargetFacilityCount(count);
	}
	
	/**
	 * Defines the direction of travel between incidents and facilities. The value
	 * must be one of the following enumeration {@link NATravelDirection}.
	 * @return Direction of travel between incidents and facilities.
	 */
	public NATravelDirection getTravelDirection() {
		return ((ClosestFacilityServerParameters)_params).getTravelDirection();
	}
	
	/**
	 * Sets the direction of travel between incidents and facilities.
	 * @param direction Direction of travel between incidents and facilities.
	 */
	public void setTravelDirection(NATravelDirection direction) {
		((ClosestFacilityServerParameters)_params).setTravelDirection(direction);
	}
	
	/**
	 * Specifies the time of day for the analysis expressed in milliseconds.
	 * 
	 * @return The time of day for the analysis expressed in milliseconds.
	 */
	public Long getTimeOfDay() {
		return ((ClosestFacilityServerParameters)_params).getTimeOfDay();
	}
	
	/**
	 * Sets the time of day for the analysis.
	 * @param time Time of day.
	 */
	public void setTimeOfDay(Long time) {
		((ClosestFacilityServerParameters)_params).setTimeOfDay(time);
	}
	
	/**
	 * Specifies when the travel time is calculated. The value can be one of the
	 * following constants defined in {@link NATimeOfDayUsage}.
	 * @return Specifies when the travel time is calculated. The value can be one of the
	 * following constants defined in {@link NATimeOfDayUsage}.
	 */
	public NATimeOfDayUsage getTimeOfDayUsage() {
		return ((ClosestFacilityServerParameters)_params).getTimeOfDayUsage();
	}
	
	/**
	 * Sets when the travel time is calculated.
	 * @param usage Time of day usage.
	 */
	public void setTimeOfDayUsage(NATimeOfDayUsage usage) {
		((ClosestFacilityServerParameters)_params).setTimeOfDayUsage(usage);
	}
}
