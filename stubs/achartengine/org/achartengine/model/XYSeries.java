/*
 * Stand-in for the chart library AChartEngine (org.achartengine.model.XYSeries), which no package
 * registry serves: only the members the popup media adapters use.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of (x, y) points, kept in the order they were added.
 */
public class XYSeries implements Serializable {
	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}
}
