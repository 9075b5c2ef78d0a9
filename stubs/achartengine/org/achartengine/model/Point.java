/*
 * Stand-in for the chart library AChartEngine (org.achartengine.model.Point), which no package
 * registry serves: only the members the popup media adapters use.
 */
package org.achartengine.model;

/**
 * A point in screen coordinates.
 */
public class Point {
	private final float mX;
	private final float mY;

	public Point(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}
}
