package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * A geometry made of a list of vertices: a multipoint, or the paths of a
 * polyline or polygon.
 */
public abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> points = new ArrayList<Point>();

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		// A copy; changing it leaves the stored vertex as it is.
		return (Point) points.get(index).copy();
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		// Cleared first, so the result holds only these vertices and none of the envelope's
		// earlier bounds.
		envelope.setEmpty();
		for (Point p : points)
			envelope.merge(p);
	}
}
