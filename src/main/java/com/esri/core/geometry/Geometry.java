package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base class of the geometries: points, envelopes, multipoints, polylines and
 * polygons. Coordinates are plain doubles; the spatial reference is kept
 * beside the geometry (see MapGeometry), not in it.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of geometry. value() is the code passed to isPoint and isArea.
	 */
	public static enum Type {
		/**
		 * The codes reach isPoint and isArea as plain ints, so changing a value changes what those
		 * methods accept.
		 */
		UNKNOWN(0), POINT(1), LINE(2), ENVELOPE(3), MULTIPOINT(4), POLYLINE(5), POLYGON(6);

		private final int value;

		private Type(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	/**
	 * Sets the given envelope to the bounding box of this geometry (empty for
	 * an empty geometry).
	 */
	public abstract void queryEnvelope(Envelope envelope);

	public abstract Geometry copy();

	/**
	 * True for the code of a single point.
	 */
	public static boolean isPoint(int type) {
		// MULTIPOINT does not count as a point here.
		return type == Type.POINT.value;
	}

	/**
	 * True for the codes of the geometries that enclose an area.
	 */
	public static boolean isArea(int type) {
		// An envelope counts as an area; a polyline does not.
		return type == Type.POLYGON.value || type == Type.ENVELOPE.value;
	}
}
