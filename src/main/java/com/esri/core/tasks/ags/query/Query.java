package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

/**
 * Query encapsulates all the parameters for performing a query operation on an
 * ArcGIS Server map service or feature service.
 * 
 */
public class Query {

	QueryInput _params;

	/**
	 * Default constructor
	 */
	public Query() {
		_params = new QueryInput();
	}

	QueryInput getParams() {
		return _params;
	}

	/**
	 * Gets the where clause for this query.
	 * 
	 * @return String where clause
	 */
	public String getWhere() {

		return _params.getWhere();
	}

	/**
	 * Sets the where clause for this query. Limits results to those which match
	 * the given expression.
	 * 
	 * @param where
	 *            the new where clause
	 */
	public void setWhere(String where) {

		_params.setWhere(where);
	}

	/**
	 * Gets the text for this query.
	 * 
	 * @return String text
	 */
	public String getText() {

		return _params.getText();
	}

	/**
	 * Sets the text for this query. Limits results to those which match the
	 * given expression.
	 * 
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {

		_params.setText(text);
	}

	/**
	 * Gets the geometry of the filter this query will use.
	 * 
	 * @return Geometry geometry
	 */
	public Geometry getGeometry() {

		return _params.getGeometry();
	}

	/**
	 * Sets the geometry for feature filtering. Limits results to those which
	 * match the geometry filter.
	 * 
	 * @param geometry
	 *            the new geometry
	 */
	public void setGeometry(Geometry geometry) {

		_params.setGeometry(geometry);
	}

	/**
	 * Gets the spatial relationship for filtering by geometry.
	 * 
	 * @return SpatialRelationship relationship
	 */
	public SpatialRelationship getSpatialRelationship() {

		return _params.getSpatialRelationship();
	}

	/**
	 * Sets the spatial relationship for filtering by geometry. Results will
	 * include all features having the specified relationship with the filter
	 * geometry.
	 * 
	 * @param spatialRel
	 *            the new spatial relationship
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRel) {

		_params.setSpatialRelationship(spatialRel);
	}

	/**
	 * Gets the spatial reference of the output geometry for this query.
	 * 
	 * @return SpatialReference the out spatial reference
	 */
	public SpatialReference getOutSpatialReference() {

		return _params.getOutSpatialReference();
	}

	/**
	 * Sets the spatial reference of the output geometry for this query.
	 * 
	 * @param spatialReference
	 *            the new out spatial reference
	 */
	public void setOutSpatialReference(SpatialReference spatialReference) {

		_params.setOutSpatialReference(spatialReference);
	}

	/**
	 * Gets the spatial reference of any filter geometry.
	 * 
	 * @return SpatialReference the in spatial reference
	 */
	public SpatialReference getInSpatialReference() {

		return _params.getInSpatialReference();
	}

	/**
	 * Sets the spatial reference of any filter geometry.
	 * 
	 * @param inSpatialReference
	 *            the new in spatial reference
	 */
	public void setInSpatialReference(SpatialReference inSpatialReference) {

		_params.setInSpatialReference(inSpatialReference);
	}

	/**
	 * Sets a boolean indicating whether to fetch returned feature geometry.
	 * 
	 * @param returnGeometry
	 *            the new return geometry
	 */
	public void setReturnGeometry(boolean returnGeometry) {

		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Gets a boolean indicating whether or not to fetch returned feature
	 * geometry.
	 * 
	 * @return boolean return geometry
	 */
	public boolean isReturnGeometry() {

		return _params.isReturnGeometry();
	}

	/**
	 * Set the String array of field names to fetch.
	 * 
	 * @param outFields
	 *            the new out fields
	 */
	public void setOutFields(String[] outFields) {

		_params.setOutFields(outFields);
	}

	/**
	 * Gets the String array of field names to fetch.
	 * 
	 * @return the string array of the out fields
	 */
	public String[] getOutFields() {

		return _params.getOutFields();
	}

	/**
	 * Sets the list of object ids.
	 * 
	 * @param oids
	 *            the new object ids
	 * 
	 * @deprecated Use {@link #setObjectIds(long[])} instead.
	 */
	@Deprecated
	public void setObjectIds(int[] oids) {
		// The int ids are widened to long. A null or empty array is stored as an empty array, not
		// as null.
		long[] lids = convertToLongArray(oids);
		_params.setObjectIds(lids);
	}

	/**
	 * Sets the list of object ids.
	 * 
	 * @param oids
	 *            the new object ids
	 */
	public void setObjectIds(long[] oids) {
		_params.setObjectIds(oids);
	}

	/**
	 * Gets the list of object ids.
	 * 
	 * @return the object ids
	 * 
	 * @deprecated Use {@link #getObjectIdsInLong()} instead. Ids larger than
	 * int are truncated.
	 */
	@Deprecated
	public int[] getObjectIds() {
		long[] oids = _params.getObjectIds();
		// Each id is cast to int, which keeps only its low 32 bits; for example, 4294967297
		// becomes 1.
		int[] iids = convertTointArray(oids);
		return iids;
	}
	
	/**
	 * Gets the list of object ids.
	 * 
	 * @return the object ids
	 */
	public long[] getObjectIdsInLong() {

		return _params.getObjectIds();
	}

	/**
	 * Convert long array into int array by narrowing each value.
	 */
	private int[] convertTointArray(long[] oids){
		
		int[] ids;
		// Null and empty input both give an empty array, so callers never get null from this
		// method.
		if (oids != null && oids.length > 0) {
			ids = new int[oids.length];
			for (int i = 0; i < oids.length; i++) {
				ids[i] = (int) oids[i];
			}
		} else {
			ids = new int[0];
		}
		return ids;
	}
	
	/**
	 * Convert int array into long array
	 */
	private long[] convertToLongArray(int[] oids){

	    long[] ids;
	    // Widening never loses a value; null and empty input give an empty array.
	    if (oids != null && oids.length > 0) {
	      ids = new long[oids.length];
	      for (int i = 0; i < oids.length; i++) {
	        ids[i] = oids[i];
	      }
	    } else {
	      ids = new long[0];
	    }
	    
	    return ids;
	}
	  	
	/**
	 * Sets a boolean indicating whether or not to only return the object ids of
	 * the features that satisfy this query.
	 * 
	 * @param returnIdsOnly
	 *            the new return ids only
	 */
	public void setReturnIdsOnly(boolean returnIdsOnly) {

		_params.setReturnIdsOnly(returnIdsOnly);
	}

	/**
	 * Gets a boolean indicating whether or not to only return the object ids of
	 * the features that satisfy this query.
	 * 
	 * @return boolean return ids only
	 */
	public boolean isReturnIdsOnly() {

		return _params.isReturnIdsOnly();
	}

	/**
	 * Sets the maximum allowable offset of the output geometry of this query.
	 * 
	 * @param maxAllowableOffset
	 *            the new max allowable offset
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {

		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * Gets the maximum allowable offset of the output geometry of this query.
	 * 
	 * @return the max allowable offset
	 */
	public double getMaxAllowableOffset() {

		return _params.getMaxAllowableOffset();
	}

	/**
	 * Sets the maximum number of features to return.
	 * 
	 * @param maxFeatures
	 *            maximum number of features to return
	 */
	public void setMaxFeatures(int maxFeatures) {

		_params.setMaxFeatures(maxFeatures);
	}

	public Map<String, OrderByFields> getOrderByFields() {

		return _params.getOrderByFields();
	}

	public void setOrderByFields(Map<String, OrderByFields> orderFields) {

	    _params.setOrderByFields(orderFields);
	}

	/**
	 * Gets the array of field names to perform GroupBy on
	 * when per group stats are required.
	 * 
	 * @return Array of field Names.
	 */
	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
	}

	/**
	 * Sets the array of field names to perform GroupBy on
	 * when per group stats are required.
	 */
	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		_params.setGroupByFieldsForStatistics(groupByFieldsForStatistics);
	}

	/**
	 * Gets the array of defined Outstatistics for
	 * this query
	 * 
	 * @return Array of OutStatistics
	 */
	public OutStatistics[] getOutStatistics() {
		com.esri.core.tasks.query.OutStatistics[] stats = _params.getOutStatistics();
		if (stats == null)
			return null;
		OutStatistics[] result = new OutStatistics[stats.length];
		for (int i = 0; i < stats.length; i++) {
			if (stats[i] != null)
				result[i] = new OutStatistics(stats[i].getType() == null ? null : OutStatistics.Type
						.valueOf(stats[i].getType().name()), stats[i].getOnStatisticField(),
						stats[i].getOutStatisticFieldName());
		}
		return result;
	}

	/**
	 * Sets the array of defined Outstatistics for
	 * this query
	 * @param outStatistics the statistics to compute
	 */
	public void setOutStatistics(OutStatistics[] outStatistics) {
		_params.setOutStatistics(outStatistics);
	}

	/**
	 * Get the maximum number of features set for this query.
	 * 
	 * @return int representing the maximum number of features to return.
	 */
	public int getMaxFeatures() {

		return _params.getMaxFeatures();
	}

	/**
	 * @return the internal query parameters object
	 */
	public Object toInternalFormat() {
		return _params;
	}

	/**
	 * Get the time extent for this query.
	 * 
	 * @return TimeExtent to be used in this query. Null if no time filter is
	 *         used.
	 */
	public TimeExtent getTimeExtent() {
		return _params.getTimeExtent();
	}

	/**
	 * Set the time extent for this query.
	 * 
	 * @param timeExtent
	 *            TimeExtent to be used in this query.
	 */
	public void setTimeExtent(TimeExtent timeExtent) {
		_params.setTimeExtent(timeExtent);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hashing both depend only on the internal parameter object.
		result = prime * result + ((_params == null) ? 0 : _params.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Query other = (Query) obj;
		if (_params == null) {
			if (other._params != null)
				return false;
		} else if (!_params.equals(other._params))
			return false;
		return true;
	}
	
}
