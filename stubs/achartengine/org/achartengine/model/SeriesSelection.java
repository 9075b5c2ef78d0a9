/*
 * Stand-in for the chart library AChartEngine (org.achartengine.model.SeriesSelection), which no
 * package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.model;

/**
 * The chart element found at a screen position: its series, its point and the point's values.
 */
public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mXValue = xValue;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
