package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;

import java.util.Date;

/**
 * Represents an object used to specify parameters for a {@link RouteTask}
 * method.
 */
public interface RouteParameters {

	/**
	 * Releases any resources used.
	 */
	void dispose();

	/**
	 * This is declared only for documentation. Every implementing class already inherits hashCode
	 * from Object, so no implementation is forced.
	 */
	@Override
	int hashCode();

	/**
	 * UTurn Restriction specifies how U-turns will apply to network locations
	 * and barriers.
	 * 
	 * @param uturn
	 *            {@link UTurnRestriction}
	 */
	void setRestrictUTurns(UTurnRestriction uturn);

	/**
	 * @return UTurn Restriction value set for {@link RouteParameters}
	 */
	UTurnRestriction getRestrictUTurns();

	/**
	 * Sets the names of the restriction attributes to be used in the analysis.
	 * 
	 * @param names
	 *            a {@link String} array of restriction names
	 */
	void setRestrictionAttributeNames(String[] names);

	/**
	 * @return an array of restriction names.
	 */
	String[] getRestrictionAttributeNames();

	/**
	 * Sets the flag to find optimal sequence for the stops to be visited.
	 * 
	 * @param bestSequence
	 *            a boolean value
	 */
	void setFindBestSequence(Boolean bestSequence);

	/**
	 * Gets whether or not to find best sequence for the stops to be visited
	 * 
	 * @return whether or not to find best sequence for the stops to be visited
	 */
	boolean getFindBestSequence();

	/**
	 * Sets the parameter to fix the first stop in the stops load sequence.
	 * 
	 * @param fixed
	 *            a boolean value
	 */
	void setPreserveFirstStop(Boolean fixed);

	/**
	 * Gets the flag that shows the parameter to fix the first stop in the stops
	 * to be visited.
	 * 
	 * @return the flag that shows the parameter to fix the first stop in the
	 *         stops to be visited.
	 */
	boolean getPreserveFirstStop();

	/**
	 * Set the parameter to fix the last stop in the stops load sequence.
	 * 
	 * @param fixed
	 *            a boolean value
	 */
	void setPreserveLastStop(Boolean fixed);

	/**
	 * Gets the parameter that shows whether or not the last stop in the stops
	 * to be visited is fixed
	 * 
	 * @return the parameter that shows whether or not the last stop in the stops
	 *         to be visited is fixed
	 */
	boolean getPreserveLastStop();

	/**
	 * Sets a list (and order) of stop features to include in the analysis.
	 * <p>
	 * Stops to be considered are specified by {@link NAFeatures}
	 * 
	 * @param stops
	 *            a {@link NAFeatures} containing the set of stops
	 */
	void setStops(NAFeatures stops);

	/**
	 * @return set of stops
	 */
	NAFeatures getStops();

	/**
	 * Define time based criteria
	 * 
	 * @param start
	 *            the date object representing the start time
	 */
	void setStartTime(Date start);

	/**
	 * @return start time of the analysis
	 */
	Date getStartTime();

	/**
	 * Sets whether the time windows of the stops are respected.
	 * 
	 * @param useTimeWindows
	 *            a boolean value
	 */
	void setUseTimeWindows(Boolean useTimeWindows);

	/**
	 * @return whether the time windows of the stops are respected
	 */
	boolean getUseTimeWindows();

	/**
	 * Sets the parameter to use the hierarchy attribute when performing network
	 * analysis.
	 * 
	 * @param hierarchy
	 *            a boolean value
	 */
	void setUseHierarchy(Boolean hierarchy);

	/**
	 * Gets whether to use hierarchy
	 * 
	 * @return whether to use hierarchy
	 */
	Boolean getUseHierarchy();

	/**
	 * Specifies whether invalid locations are to be ignored.
	 * 
	 * @param ignore
	 *            a boolean value
	 */
	void setIgnoreInvalidLocations(Boolean ignore);

	/**
	 * @return whether or not invalid locations are to be ignored
	 */
	boolean getIgnoreInvalidLocations();

	/**
	 * Gets the names of the accumulated attributes.
	 * <p>
	 * getAccumulateAttributeNames allows to specify attributes (distance or
	 * time, for example) that should be accumulated during the analysis.
	 * 
	 * @return the names of the accumulated attributes
	 */
	String[] getAccumulateAttributeNames();

	/**
	 * Sets the name of the accumulated attribute parameter
	 * 
	 * @param accumulateAttributeNames
	 *            the Name of the accumulated attribute parameter
	 */
	void setAccumulateAttributeNames(String[] accumulateAttributeNames);

	/**
	 * @return the attribute parameter value constraints used to constrain the
	 *         analysis.
	 */
	AttributeParameterValue[] getAttributeParameterValues();

	/**
	 * Sets the attribute parameter value constraints used to constrain the
	 * analysis.
	 * 
	 * @param valueConstraints
	 *            the attribute parameter values
	 */
	void setAttributeParameterValues(AttributeParameterValue[] valueConstraints);

	/**
	 * If returnDirections is set to true, a route with driving directions and
	 * messages is returned in the results.
	 * 
	 * @param returnDirections
	 *            a boolean value
	 */
	void setReturnDirections(boolean returnDirections);

	/**
	 * @return if route directions should be returned with result set
	 */
	boolean isReturnDirections();

	/**
	 * Controls whether a route is returned as part of the result set.
	 * 
	 * @param returnRoutes
	 *            a boolean value
	 */
	void setReturnRoutes(boolean returnRoutes);

	/**
	 * @return if route should be returned with result set
	 */
	boolean isReturnRoutes();

	/**
	 * Controls whether stops are to be returned as a part of the solve
	 * operation result.
	 * 
	 * @param returnStops
	 *            a boolean value
	 */
	void setReturnStops(boolean returnStops);

	/**
	 * @return whether or not to return the stops in the result set
	 */
	boolean isReturnStops();

	/**
	 * Sets whether to return the point barriers in the result set.
	 * 
	 * @param returnPointBarriers
	 *            a boolean value
	 */
	void setReturnPointBarriers(boolean returnPointBarriers);

	/**
	 * @return whether or not to return the point barriers in the result set
	 */
	boolean isReturnPointBarriers();

	/**
	 * Sets whether to return the polyline barriers in the result set.
	 * 
	 * @param returnPolylineBarriers
	 *            a boolean value
	 */
	void setReturnPolylineBarriers(boolean returnPolylineBarriers);

	/**
	 * @return whether or not to return the polyline barriers in the result set
	 */
	boolean isReturnPolylineBarriers();

	/**
	 * Sets whether to return the polygon barriers in the result set.
	 * 
	 * @param returnPolygonBarriers
	 *            a boolean value
	 */
	void setReturnPolygonBarriers(boolean returnPolygonBarriers);

	/**
	 * @return whether or not to return the polygon barriers in the result set
	 */
	boolean isReturnPolygonBarriers();

	/**
	 * Sets whether Z-values will be included in the returned geometry.
	 * 
	 * @param returnZ
	 *            a boolean value
	 */
	void setReturnZ(boolean returnZ);

	/**
	 * @return whether Z-values will be included in the returned geometry.
	 */
	boolean isReturnZ();

	/**
	 * Sets the polyline barriers to include in the analysis.
	 * 
	 * @param polylineBarriers
	 *            polyline barriers to include in {@link NAFeatures} object
	 */
	void setPolylineBarriers(NAFeatures polylineBarriers);

	/**
	 * @return polyline barriers specified by the {@link NAFeatures} object
	 */
	NAFeatures getPolylineBarriers();

	/**
	 * Sets the point barriers to include in the analysis.
	 * 
	 * @param pointBarriers
	 *            Point barriers to include in {@link NAFeatures} object
	 */
	void setPointBarriers(NAFeatures pointBarriers);

	/**
	 * @return point barriers specified by the {@link NAFeatures} object
	 */
	NAFeatures getPointBarriers();

	/**
	 * Sets the polygon barriers to include in the analysis.
	 * 
	 * @param polygonBarriers
	 *            Polygon barriers to include in {@link NAFeatures} object
	 */
	void setPolygonBarriers(NAFeatures polygonBarriers);

	/**
	 * @return polygon barriers specified by the {@link NAFeatures} object
	 */
	NAFeatures getPolygonBarriers();

	/**
	 * Sets the language for formatting the driving directions.
	 * 
	 * @param language
	 *            the language in which the routes are required
	 */
	void setDirectionsLanguage(String language);

	/**
	 * @return directions language specified by
	 *         <code>setDirectionsLanguage(String)</code>
	 */
	String getDirectionsLanguage();

	/**
	 * If <code>returnDirections</code> is set to true, this
	 * <code>DirectionsLengthUnit</code> property specifies the length units to
	 * be used when calculating directions distances
	 * 
	 * @param units
	 *            the directions length units for directions
	 */
	void setDirectionsLengthUnit(DirectionsLengthUnit units);

	/**
	 * @return units for directions length
	 */
	DirectionsLengthUnit getDirectionsLengthUnit();

	/**
	 * If <code>ReturnDirections</code> is set to true. This
	 * <code>DirectionsOutputType</code> property specifies the content and
	 * verbosity of returned routing directions.
	 * 
	 * @param type
	 *            the content and verbosity of routing directions.
	 */
	void setDirectionsOutputType(DirectionsOutputType type);

	/**
	 * @return the content and verbosity of routing directions.
	 */
	DirectionsOutputType getDirectionsOutputType();

	/**
	 * If <code>returnDirections</code> is set to true. This
	 * <code>DirectionsStyleName</code> represents the name of the style to be
	 * used when returning the directions.
	 * 
	 * @param style
	 *            the name of directions style
	 */
	void setDirectionsStyleName(String style);

	/**
	 * @return the style specified using the <code>setDirectionsStyleName</code>
	 */
	String getDirectionsStyleName();

	/**
	 * Gets the type of output lines for the routes
	 * 
	 * @return the type of output lines for the routes
	 */
	NAOutputLine getOutputLines();

	/**
	 * Sets the type of output lines for the routes.
	 * 
	 * @param option
	 *            one or none of the values from {@link NAOutputLine}
	 */
	void setOutputLines(NAOutputLine option);

	/**
	 * @return the output spatial reference
	 */
	SpatialReference getOutSpatialReference();

	/**
	 * Sets the spatial reference of the output geometry.
	 * 
	 * @param outSpatialReference
	 *            the spatial reference in which the result geometry is returned
	 */
	void setOutSpatialReference(SpatialReference outSpatialReference);

	/**
	 * @return the precision of the output geometry
	 */
	Double getOutputGeometryPrecision();

	/**
	 * Sets the precision of the output geometry
	 * 
	 * @param precision
	 *            a double value
	 */
	void setOutputGeometryPrecision(Double precision);

	/**
	 * @return the units of output geometry precision
	 */
	Unit.EsriUnit getOutputGeometryPrecisionUnits();

	/**
	 * Sets the units of output geometry precision
	 * 
	 * @param units
	 *            the units of output geometry precision
	 */
	void setOutputGeometryPrecisionUnits(Unit.EsriUnit units);

	/**
	 * @return the name of the cost attribute to be used as impedance
	 */
	String getImpedanceAttributeName();

	/**
	 * Sets the name of the cost attribute to be used as impedance
	 * 
	 * @param name
	 *            the name of the cost attribute
	 */
	void setImpedanceAttributeName(String name);
}
