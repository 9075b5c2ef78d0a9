package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.ActionInput;

/**
 * A set of parameters for requesting related records from a layer.
 * 
 */
public class RelatedQueryParameters {

	/**
	 * Protected, so subclasses can reach the wrapped input directly; all accessors delegate to it.
	 */
	protected com.esri.core.internal.tasks.ags.query.ActionInput _params;

	/**
	 * Constructor.
	 * 
	 */
	public RelatedQueryParameters() {
		_params = new ActionInput();
	}

	/**
	 * Package-private so that QueryTask can pass the wrapped input to RelatedQueryRequest.
	 */
	com.esri.core.internal.tasks.ags.query.ActionInput getParams() {
		return _params;
	}

	/**
	 * Object Ids of the feature to find related records.
	 * 
	 * @param objectIds
	 */
	public void setObjectIds(long[] objectIds) {
		// The IDs given here become the keys of the map that executeRelationshipQuery returns.
		_params.setObjectIds(objectIds);
	}

	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * Relationship Id for which related records will be returned.
	 * 
	 * @param relationshipId
	 */
	public void setRelationshipId(int relationshipId) {
		// The ID chooses which relationship of the layer is followed from the given objects.
		_params.setRelationshipId(relationshipId);
	}

	public int getRelationshipId() {
		return _params.getRelationshipId();
	}

	/**
	 * Fields to be included in the returned resultset, you can use a wildcard
	 * '*'. If multiple fields are to be used, they can be comma delimited. Set
	 * null to get all the fields in the resultset.
	 * 
	 * @param outFields
	 */
	public void setOutFields(String[] outFields) {
		// The array is passed to ActionInput as given; null is documented as returning all fields.
		_params.setOutFields(outFields);
	}

	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Whether the geometry is returned.
	 * 
	 * @param flag
	 */
	public void setReturnGeometry(boolean flag) {
		_params.setReturnGeometry(flag);
	}

	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * SQL WHERE clause used to descrie the subset of definition.
	 * 
	 * @param defExpression
	 */
	public void setDefinitionExpression(String defExpression) {
		_params.setDefinitionExpression(defExpression);
	}

	/**
	 * Name spelled as it stands, matching the ActionInput getter it calls.
	 */
	public String getDefintionExpression() {
		return _params.getDefintionExpression();
	}

	/**
	 * Maximum allowable offset for generalizing geometries returned by the
	 * query. Set this parameter to a non-zero value whenever you request
	 * geometry and want to generalize geometries. The value of
	 * maxAllowableOffsetAttribute is given in the units of the output spatial
	 * reference.
	 * 
	 * @param maxAllowableOffset
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		// Zero means no generalization; units follow the output spatial reference set below.
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Spatial reference in which the output geometry vertices are to be
	 * returned.
	 * 
	 * @param outSpatialReference
	 */
	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		_params.setOutSpatialReference(outSpatialReference);
	}

	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Returns a Boolean indicating whether or not to include the z-coordinate
	 * with the output geometry.
	 * 
	 * @return true if z-coordinate required
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets a Boolean indicating whether or not to include the z-coordinate with
	 * the output geometry.
	 * 
	 * @param returnZ
	 */
	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * Returns a Boolean indicating whether or not to include the m-coordinate
	 * with the output geometry.
	 * 
	 * @return true if m-coordinate required
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets a Boolean indicating whether or not to include the m-coordinate
	 * with the output geometry.
	 * 
	 * @param returnM
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/**
	 * Returns the geodatabase version to query. Valid values can be default,
	 * the published map's version, or a named version.
	 * 
	 * @return geodatabase version
	 */
	public String getGeodatabaseVersion() {
		return _params.getGeodatabaseVersion();
	}

	/**
	 * Sets the geodatabase version to query. Valid values can be default, the
	 * published map's version, or a named version.
	 * 
	 * @param gdbVersion
	 */
	public void setGeodatabaseVersion(String gdbVersion) {
		_params.setGeodatabaseVersion(gdbVersion);
	}

	/**
	 * Serialization is fully delegated to ActionInput.
	 */
	public String toJSON() {
		return _params.toJSON();
	}
}
