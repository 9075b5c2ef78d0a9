package com.esri.core.geometry;

/**
 * An area bounded by one or more rings. A ring is always closed: its last
 * vertex joins its first, so the first vertex is not repeated at the end.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}

	/**
	 * Rings are closed already; nothing to add.
	 */
	@Override
	public void closeAllPaths() {
	}

	@Override
	public Geometry copy() {
		// Copies vertices and ring starts as they are; no closing vertex is added.
		return copyTo(new Polygon());
	}
}
