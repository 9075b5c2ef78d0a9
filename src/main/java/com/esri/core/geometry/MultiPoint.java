package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> points = new ArrayList<Point>();

	public MultiPoint() {
	}

	public void add(double x, double y) {
		add(new Point(x, y));
	}

	public void add(Point point) {
		points.add((Point) point.copy());
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		return (Point) points.get(index).copy();
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setEmpty();
		for (Point p : points)
			envelope.merge(p);
	}

	@Override
	public Geometry copy() {
		MultiPoint copy = new MultiPoint();
		for (Point p : points)
			copy.add(p);
		return copy;
	}
}
