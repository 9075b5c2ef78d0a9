/*
 * Stand-in for the chart library AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer),
 * which no package registry serves: only the members the popup media adapters use. The stand-in
 * draws no axis titles (the adapters set none), so their text size is not kept.
 */
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.Map;
import java.util.TreeMap;

/**
 * Settings of an XY chart: axis ranges, labels, orientation, bars and points.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/**
	 * HORIZONTAL draws the X axis across the chart; VERTICAL turns the chart so the X axis runs down.
	 */
	public enum Orientation {
		/**
		 * AChartEngine's constants also carry a rotation angle, 0 and 90, read by getAngle();
		 * these carry none.
		 */
		HORIZONTAL, VERTICAL
	}

	// NaN means "not set": the chart then takes the range from the data
	private double mMinX = Double.NaN;
	private double mMaxX = Double.NaN;
	private double mMinY = Double.NaN;
	private double mMaxY = Double.NaN;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private Orientation mOrientation = Orientation.HORIZONTAL;
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private boolean mDisplayChartValues;
	private double mBarSpacing = 0;
	private Align mXLabelsAlign = Align.CENTER;
	private Align mYLabelsAlign = Align.CENTER;
	// 0 (transparent) leaves the margins unpainted
	private int mMarginsColor = 0;
	private float mPointSize = 3;

	public void setAxisTitleTextSize(float textSize) {
	}

	/**
	 * An unset bound reads as NaN here; AChartEngine returns MathHelper.NULL_VALUE, which is
	 * Double.MAX_VALUE.
	 */
	public double getXAxisMin() {
		return mMinX;
	}

	public void setXAxisMin(double min) {
		mMinX = min;
	}

	public double getXAxisMax() {
		return mMaxX;
	}

	public void setXAxisMax(double max) {
		mMaxX = max;
	}

	public double getYAxisMin() {
		return mMinY;
	}

	public void setYAxisMin(double min) {
		mMinY = min;
	}

	public double getYAxisMax() {
		return mMaxY;
	}

	public void setYAxisMax(double max) {
		mMaxY = max;
	}

	/**
	 * @return the number of numeric labels on the X axis (0 for none)
	 */
	public int getXLabels() {
		return mXLabels;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	/**
	 * @return the number of numeric labels on the Y axis (0 for none)
	 */
	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}

	/**
	 * Shows a text instead of a number at the given X axis value.
	 */
	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	/**
	 * @return the gap between bars, as a fraction of a bar's width
	 */
	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		mXLabelsAlign = align;
	}

	public Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsAlign(Align align) {
		mYLabelsAlign = align;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}
}
