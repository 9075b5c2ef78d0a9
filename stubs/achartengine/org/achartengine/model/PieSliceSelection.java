/*
 * Stand-in for the chart library AChartEngine, which no package registry serves. The popup media
 * adapters were built against a modified build of it whose pie charts report a tapped slice with
 * its label and its share of the whole; no release has such a class, so it takes this name here.
 */
package org.achartengine.model;

/**
 * A tapped pie slice: its category label, its value and its fraction of the sum of all values.
 */
public class PieSliceSelection extends SeriesSelection {
	private final String mCategory;
	private final double mFraction;

	public PieSliceSelection(String category, double value, double fraction) {
		super(value);
		mCategory = category;
		mFraction = fraction;
	}

	public String getCategory() {
		return mCategory;
	}

	/**
	 * The slice's value divided by the sum of all values; NaN when that sum is 0.
	 */
	public double getFraction() {
		return mFraction;
	}
}
