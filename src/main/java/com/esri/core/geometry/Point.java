/*
 * Keeps one location as three doubles that start as NaN, so new Point() is empty and the
 * two-argument constructor leaves z absent. copy, equals and hashCode all use the three
 * coordinates, so vertices compare by value.
 */
package com.esri.core.geometry;

/**
 * A location given by x, y and optionally z. A point made with no coordinates
 * is empty; a z of NaN means the point has no z.
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;
	private double z = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		// Only x and y decide emptiness; a point whose x and y are set and whose z is NaN is not
		// empty.
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setEmpty();
		envelope.merge(this);
	}

	@Override
	public Geometry copy() {
		return new Point(x, y, z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		// Double.compare treats NaN as equal to NaN, so two points without z are equal, but 0.0
		// and -0.0 differ.
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(x);
		h = 31 * h + Double.doubleToLongBits(y);
		h = 31 * h + Double.doubleToLongBits(z);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "Point [x=" + x + ", y=" + y + (Double.isNaN(z) ? "" : ", z=" + z) + "]";
	}
}
