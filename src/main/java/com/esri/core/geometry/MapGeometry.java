package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with the spatial reference its coordinates are in, as
 * read from geometry JSON.
 */
public class MapGeometry implements Serializable {
	private static final long serialVersionUID = 1L;

	private Geometry geometry;
	private SpatialReference spatialReference;

	/**
	 * Both are kept as given, not copied, so later changes to the geometry show here.
	 */
	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MapGeometry))
			return false;
		MapGeometry other = (MapGeometry) o;
		// Two null fields compare equal. Spatial references that are equal here must share getID,
		// or hashCode disagrees with equals.
		return (geometry == null ? other.geometry == null : geometry.equals(other.geometry))
				&& (spatialReference == null ? other.spatialReference == null : spatialReference
						.equals(other.spatialReference));
	}

	@Override
	public int hashCode() {
		// SpatialReference has no hashCode of its own, so only its wkid is hashed.
		return 31 * (geometry == null ? 0 : geometry.hashCode())
				+ (spatialReference == null ? 0 : spatialReference.getID());
	}

	@Override
	public String toString() {
		return "MapGeometry [geometry=" + geometry + ", spatialReference=" + spatialReference + "]";
	}
}
