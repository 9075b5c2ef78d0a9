package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

import java.io.Serializable;

/**
 * Specify spatial filter criteria.
 */
public class SpatialFilter implements Serializable {

	private static final long serialVersionUID = 1L;
	private Geometry geometry;
	private SpatialRelationship spatialRelationship;

	/**
	 * Instantiates a spatial filter with a geometry and spatial
	 * relationship.
	 * 
	 * @param geometry
	 *            Acts as the spatial filter geometry to spatially filter
	 *            results.
	 * @param relationship
	 *            Specifies a spatial relationship to use with the geometry.
	 */
	public SpatialFilter(Geometry geometry, SpatialRelationship relationship) {
		this.geometry = geometry;
		// Both values are stored as given; neither is checked for null here.
		this.spatialRelationship = relationship;
	}

	/**
	 * @return the geometry
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @return the spatialRelationship
	 */
	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	/**
	 * @param geometry
	 *            the geometry to set
	 */

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * @param spatialRelationship
	 *            the spatialRelationship to set
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		// A null relationship is accepted and is printed as "null" by toString.
		this.spatialRelationship = spatialRelationship;
	}

	@Override
	public String toString() {
		// Throws NullPointerException when no geometry is set, since getType is called on it
		// directly.
		return "Spatial Filter: [Geometry Type: " + geometry.getType()
				+ ", Spatial Relationship: " + spatialRelationship + "]";
	}

}
