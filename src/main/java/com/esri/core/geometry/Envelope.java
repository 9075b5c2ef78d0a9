package com.esri.core.geometry;

/**
 * An axis-aligned rectangle given by its minimum and maximum x and y. An
 * envelope made with no coordinates is empty (all NaN).
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	/**
	 * NaN in any one of the four fields marks the envelope empty (see isEmpty).
	 */
	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * Half the width and half the height go to each side. For example, center (10, 20), width 4
	 * and height 2 give (8, 19, 12, 21).
	 */
	public Envelope(Point center, double width, double height) {
		setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY()
				+ height / 2);
	}

	/**
	 * Stores the values as given, without reordering. Call normalize when a minimum may exceed its
	 * maximum.
	 */
	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	void setEmpty() {
		setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	/**
	 * Negative when xmin exceeds xmax, and NaN when the envelope is empty.
	 */
	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	public Point getCenter() {
		return new Point(getCenterX(), getCenterY());
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public Geometry copy() {
		return new Envelope(xmin, ymin, xmax, ymax);
	}

	/**
	 * True when the other envelope lies inside this one (edges included).
	 */
	public boolean contains(Envelope other) {
		// An empty envelope neither contains nor is contained, not even by itself.
		if (isEmpty() || other.isEmpty())
			return false;
		return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}

	/**
	 * Shrinks this envelope to its overlap with the other one. Returns false,
	 * leaving this envelope empty, when they do not overlap.
	 */
	public boolean intersect(Envelope other) {
		// Touching edges count as overlap and leave an envelope of zero width or zero height.
		if (isEmpty() || other.isEmpty() || other.xmin > xmax || other.xmax < xmin || other.ymin > ymax
				|| other.ymax < ymin) {
			setEmpty();
			return false;
		}
		setCoords(Math.max(xmin, other.xmin), Math.max(ymin, other.ymin), Math.min(xmax, other.xmax), Math.min(ymax,
				other.ymax));
		return true;
	}

	/**
	 * Grows this envelope to take in the other one; an empty envelope takes
	 * the other's coordinates.
	 */
	public void merge(Envelope other) {
		// An empty other leaves this envelope unchanged, even when this one is empty.
		if (other.isEmpty())
			return;
		if (isEmpty()) {
			setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
			return;
		}
		setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin), Math.max(xmax, other.xmax), Math.max(ymax,
				other.ymax));
	}

	/**
	 * Grows this envelope to take in the point.
	 */
	public void merge(Point point) {
		if (point.isEmpty())
			return;
		// A point merges as a zero-size envelope at its coordinates.
		merge(new Envelope(point.getX(), point.getY(), point.getX(), point.getY()));
	}

	/**
	 * Swaps the minimum and maximum where they are the wrong way round.
	 */
	public void normalize() {
		if (xmin > xmax) {
			double t = xmin;
			xmin = xmax;
			xmax = t;
		}
		if (ymin > ymax) {
			double t = ymin;
			ymin = ymax;
			ymax = t;
		}
	}

	/**
	 * Moves each side outwards by dx (left and right) and dy (bottom and top);
	 * negative values shrink the envelope.
	 */
	public void inflate(double dx, double dy) {
		// Shrinking by more than half the width leaves xmin above xmax. For example, dx = -3 on a
		// width of 4 does this.
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
	}

	/**
	 * Moves the envelope by dx and dy.
	 */
	public void offset(double dx, double dy) {
		setCoords(xmin + dx, ymin + dy, xmax + dx, ymax + dy);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Envelope))
			return false;
		Envelope e = (Envelope) o;
		// Double.compare treats NaN as equal to NaN, so two empty envelopes are equal, while 0.0
		// and -0.0 differ.
		return Double.compare(xmin, e.xmin) == 0 && Double.compare(ymin, e.ymin) == 0
				&& Double.compare(xmax, e.xmax) == 0 && Double.compare(ymax, e.ymax) == 0;
	}

	@Override
	public int hashCode() {
		// doubleToLongBits agrees with Double.compare on equality, which keeps the hash consistent
		// with equals for NaN and -0.0.
		long h = Double.doubleToLongBits(xmin);
		h = 31 * h + Double.doubleToLongBits(ymin);
		h = 31 * h + Double.doubleToLongBits(xmax);
		h = 31 * h + Double.doubleToLongBits(ymax);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "Envelope [xmin=" + xmin + ", ymin=" + ymin + ", xmax=" + xmax + ", ymax=" + ymax + "]";
	}
}
