/*
 * Stand-in for the chart library AChartEngine (org.achartengine.model.SeriesSelection), which no
 * package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.model;

/**
 * The chart element found at a screen position, by its value.
 */
public class SeriesSelection {
	/**
	 * Keeps only the value; AChartEngine's also keeps the series index, point index and x value.
	 */
	private final double mValue;

	public SeriesSelection(double value) {
		mValue = value;
	}

	public double getValue() {
		return mValue;
	}
}
