/*
 * Keeps points in the order they were added. Each add stores a copy, so later changes to the
 * caller's Point leave the collection unchanged.
 */
package com.esri.core.geometry;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	public MultiPoint() {
	}

	public void add(double x, double y) {
		add(new Point(x, y));
	}

	public void add(Point point) {
		points.add((Point) point.copy());
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public Geometry copy() {
		MultiPoint copy = new MultiPoint();
		// Each add makes a fresh Point, so the two collections share no points.
		for (Point p : points)
			copy.add(p);
		return copy;
	}
}
