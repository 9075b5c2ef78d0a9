/*
 * Stand-in for the chart library AChartEngine (org.achartengine.model.CategorySeries), which no
 * package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of values, each with a category label.
 */
public class CategorySeries implements Serializable {
	private final String mTitle;
	private final List<String> mCategories = new ArrayList<String>();
	private final List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	/**
	 * Adds a value whose category is its position in the series, counted from 1.
	 */
	public synchronized void add(double value) {
		add(mCategories.size() + 1 + "", value);
	}

	public synchronized void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public synchronized int getItemCount() {
		return mValues.size();
	}

	public synchronized double getValue(int index) {
		return mValues.get(index);
	}

	public synchronized String getCategory(int index) {
		return mCategories.get(index);
	}

	/**
	 * The values as XY points, at x = 1, 2, 3... in order.
	 */
	public synchronized XYSeries toXYSeries() {
		XYSeries xySeries = new XYSeries(mTitle);
		for (int i = 0; i < mValues.size(); i++) {
			xySeries.add(i + 1, mValues.get(i));
		}
		return xySeries;
	}
}
