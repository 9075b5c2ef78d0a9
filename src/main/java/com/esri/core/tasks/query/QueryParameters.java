package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

/**
 * The parameters used for querying and finding data in an ArcGIS REST map
 * service.
 * 
 */
public class QueryParameters {

	/**
	 * Every accessor reads or writes this one object, so this class holds no state of its own.
	 */
	private QueryInput _params;

	/**
	 * Constructor.
	 */
	public QueryParameters() {
		_params = new QueryInput();
	}

	/**
	 * Package-private so that QueryTask can hand the wrapped input to the request without exposing
	 * it publicly.
	 */
	QueryInput getParams() {
		return _params;
	}

	/**
	 * Retrieves a string representing the where clause
	 * 
	 * @return The string representing the where clause
	 */

	public String getWhere() {
		return _params.getWhere();
	}

	/**
	 * Sets the where statement that perform the query
	 * 
	 * @param where
	 *            The where statement that perform the query
	 */

	public void setWhere(String where) {
		_params.setWhere(where);
	}

	/**
	 * Sets a Boolean property indicating whether geometries should be returned
	 * with the query
	 * 
	 * @param returnGeometry
	 *            The Boolean value
	 */

	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Returns a Boolean property indicating whether geometries should be
	 * retrieval with the query
	 * 
	 * @return return-geometry A Boolean property indicating whether geometries
	 *         should be retrieval with the query
	 */

	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * Sets the list of fields to be included in the returned resultset. To
	 * include all the fields in the resultset, you can use a wildcard "*". If
	 * multiple outfields are to be used, they can be comma delimited.
	 * 
	 * @param outFields
	 *            the fields to be included in the returned resultset
	 */

	public void setOutFields(String[] outFields) {
		// The array is passed through as given; whether it is copied depends on QueryInput.
		_params.setOutFields(outFields);
	}

	/**
	 * Returns the list of fields to be included in the returned resultset.
	 * 
	 * @return outFields the list of fields to be included in the returned
	 *         resultset.
	 */

	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Sets the object IDs of this query.
	 * 
	 * @param objectIds
	 *            The object IDs of this query.
	 */

	public void setObjectIds(long[] objectIds) {
		_params.setObjectIds(objectIds);
	}

	/**
	 * Returns the object IDs of this query.
	 * 
	 * @return The object IDs of this query
	 */

	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * A Boolean property indicating whether the query operation should return
	 * only a list of IDs.
	 * 
	 * @param returnIdsOnly
	 *            The Boolean value
	 */

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		_params.setReturnIdsOnly(returnIdsOnly);
	}

	/**
	 * Returns a Boolean property indicating whether the query operation should
	 * return only a list of IDs.
	 * 
	 * @return a Boolean property indicating whether the query operation should
	 *         return only a list of IDs.
	 */

	public boolean isReturnIdsOnly() {
		return _params.isReturnIdsOnly();
	}

	/**
	 * Returns an integer to limit the number of rows or features returned from
	 * a query operation.
	 * 
	 * @return An integer to limit the number of rows or features returned from
	 *         a query operation.
	 */

	public int getMaxFeatures() {
		return _params.getMaxFeatures();
	}

	/**
	 * Sets an integer to limit the number of rows or features returned from a
	 * query operation.
	 * 
	 * @param maxFeatures
	 *            An integer to limit the number of rows or features returned
	 *            from a query operation.
	 */

	public void setMaxFeatures(int maxFeatures) {
		_params.setMaxFeatures(maxFeatures);
	}

	/**
	 * Define the order of return.
	 * 
	 * @param orderByFields
	 *            The order to retrieve the result set in.
	 */

	public void setOrderByFields(Map<String, Order> orderByFields) {
		// Order values come from the Order enum, ASC or DESC; the map is passed through to
		// QueryInput as given.
		_params.setOrderByFields(orderByFields);
	}

	/**
	 * Returns the text of this query.
	 * 
	 * @return The text of this query.
	 */

	public String getText() {
		return _params.getText();
	}

	/**
	 * Sets the text of this query.
	 * 
	 * @param text
	 *            The text of this query.
	 */

	public void setText(String text) {
		_params.setText(text);
	}

	/**
	 * Retrieves an Geometry object representing the geometry (feature) that
	 * you want to use to filter the query.
	 * 
	 * @return An Geometry object that defines the filter geometry for the spatial query
	 */

	public Geometry getGeometry() {
		return _params.getGeometry();
	}

	/**
	 * Sets an Geometry object (feature) used to sense features that should be
	 * returned by the query. In addition, {link link
	 * QueryParameters#getSpatialRelationship()} is used to determine the
	 * resulting data set based on the spatial relationship (for example, a
	 * point within a polygon). The geometry and spatial relationship values are
	 * added to the where clause specified by {link
	 * QueryParameters#getWhere()}.
	 * 
	 * @param geometry
	 *            A geometry defining the geometry to be used to query features.
	 */

	public void setGeometry(Geometry geometry) {
		_params.setGeometry(geometry);
	}

	/**
	 * Returns the SpatialRelation in the QueryParamters
	 * 
	 * @return SpatialRelation.
	 */

	public SpatialRelationship getSpatialRelationship() {
		return _params.getSpatialRelationship();
	}

	/**
	 * Sets an enumeration that describes the spatial relationship of the
	 * geometry used in the query to the features of the layer.
	 * 
	 * @param spatialRelationship
	 *            The spatial relationship.
	 */

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		_params.setSpatialRelationship(spatialRelationship);
	}

	/**
	 * Returns the spatial reference for the returned geometry
	 * 
	 * @return The spatial reference for the returned geometry as SpatialReference
	 */

	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();

	}

	/**
	 * Sets the spatial reference for the returned geometry
	 * 
	 * @param spatialReference
	 *            The spatial reference for the returned geometry as SpatialReference
	 */

	public void setOutSpatialReference(SpatialReference spatialReference) {
		_params.setOutSpatialReference(spatialReference);
	}

	/**
	 * Returns the SpatialReference of the geometry from which the query is
	 * being performed.
	 * 
	 * @return The SpatialReference of the geometry from which the query is
	 *         being performed.
	 */

	public SpatialReference getInSpatialReference() {
		return _params.getInSpatialReference();
	}

	/**
	 * Sets the SpatialReference of the geometry from which the query is being
	 * performed.
	 * 
	 * @param spatialReference
	 *            The SpatialReference of the geometry from which the query is
	 *            being performed.
	 */

	public void setInSpatialReference(SpatialReference spatialReference) {
		_params.setInSpatialReference(spatialReference);
	}

	/**
	 * Sets the maximum allowable offset used for generalizing geometries
	 * returned by the query operation.
	 * 
	 * @param maxAllowableOffset
	 *            A double indicating the maximum allowable offset. The units of
	 *            maxAllowableOffset depend on the output spatial reference.
	 */

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * Returns the maximum allowable offset used for generalizing geometries
	 * returned by the query operation.
	 * 
	 * @return A double indicating the maximum allowable offset.
	 */

	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * An array of OutStatistics. Each definition object should define a
	 * statistic operation to perform.
	 * 
	 * @param outStatistics
	 *            The statistic operations to perform
	 */

	public void setOutStatistics(OutStatistics[] outStatistics) {
		// Each entry serializes itself through OutStatistics.toJson, and an entry with nothing set
		// yields null there.
		_params.setOutStatistics(outStatistics);
	}

	/**
	 * An array of OutStatistics. Each definition object should define a
	 * statistic operation to perform.
	 * 
	 * @return The list of outStatistics as OutStatistics
	 */

	public OutStatistics[] getOutStatistics() {
		return _params.getOutStatistics();
	}

	/**
	 * The list of fields to support group by on. In order to create a valid
	 * query "outStatistics" with the same field list must be specified.
	 * 
	 * @param groupByFieldsForStatistics
	 *            The list of fields to support group by on.
	 */

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		// Grouping applies to the statistics set through setOutStatistics, so both are normally
		// set together.
		_params.setGroupByFieldsForStatistics(groupByFieldsForStatistics);
	}

	/**
	 * The list of fields to support group by on. In order to create a valid
	 * query "outStatistics" with the same field list must be specified.
	 * 
	 * @return The list of fields to support group by on
	 */

	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
	}

	/**
	 * Returns a Boolean indicating whether or not to include the z-coordinate
	 * with the output geometry.
	 * 
	 * @return true if z-coordinate is included
	 */

	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets a Boolean indicating whether or not to include the z-coordinate with
	 * the output geometry.
	 * 
	 * @param returnZ The Boolean value
	 */

	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * Returns a Boolean indicating whether or not to include the m-coordinate
	 * with the output geometry.
	 * 
	 * @return return-m the Boolean value
	 */

	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets a Boolean indicating whether or not to include the m-coordinate with
	 * the output geometry.
	 * 
	 * @param returnM
	 *            The Boolean value
	 */

	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/**
	 * Returns the geodatabase version to query. Valid values can be default,
	 * the published map's version, or a named version.
	 * 
	 * @return the geodatabase version
	 */

	public String getGeodatabaseVersion() {
		return _params.getGeodatabaseVersion();
	}

	/**
	 * Sets the geodatabase version to query. Valid values can be default, the
	 * published map's version, or a named version.
	 * 
	 * @param geodatabaseVersion
	 *            The geodatabase version to query
	 */

	public void setGeodatabaseVersion(String geodatabaseVersion) {
		_params.setGeodatabaseVersion(geodatabaseVersion);
	}

	/**
	 * Serialization is fully delegated to QueryInput, so the JSON reflects whatever it holds at
	 * call time.
	 */
	public String toJSON() {
		return _params.toJSON();
	}

}
