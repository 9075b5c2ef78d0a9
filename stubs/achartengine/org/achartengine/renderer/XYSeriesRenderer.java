/*
 * Stand-in for the chart library AChartEngine (org.achartengine.renderer.XYSeriesRenderer), which
 * no package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn: its colour and the marker at each point (none when no style is set).
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private boolean mFillPoints;
	/**
	 * AChartEngine's default is PointStyle.POINT; here the style stays null until set.
	 */
	private PointStyle mPointStyle;

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
