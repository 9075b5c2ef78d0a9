package com.esri.core.tasks;

/**
 * Spatial relationship between a filter geometry and the features of a layer. toString gives the
 * value sent as the "spatialRel" request parameter.
 */
public enum SpatialRelationship {

	INTERSECTS("esriSpatialRelIntersects"),
	CONTAINS("esriSpatialRelContains"),
	CROSSES("esriSpatialRelCrosses"),
	ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
	INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
	OVERLAPS("esriSpatialRelOverlaps"),
	TOUCHES("esriSpatialRelTouches"),
	WITHIN("esriSpatialRelWithin"),
	RELATION("esriSpatialRelRelation");

	private final String value;

	private SpatialRelationship(String value) {
		this.value = value;
	}

	/**
	 * name() and valueOf still use the constant names. Only toString gives the request value.
	 */
	@Override
	public String toString() {
		return value;
	}
}
