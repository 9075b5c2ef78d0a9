package com.esri.core.geometry;

/**
 * A line made of one or more paths.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polyline() {
	}

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}

	@Override
	public Geometry copy() {
		// Copies vertices and path starts; open paths stay open.
		return copyTo(new Polyline());
	}
}
