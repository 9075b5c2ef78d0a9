/*
 * Stand-in for the chart library AChartEngine (org.achartengine.renderer.DefaultRenderer), which
 * no package registry serves: only the members the popup media adapters use. The stand-in draws
 * no legend (the adapters always turn it off), so the legend flag is not kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by all charts: margins, label text and the renderer of each series.
 */
public class DefaultRenderer implements Serializable {
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;
	private int mAxesColor = Color.LTGRAY;
	private transient Typeface mTextTypeface = Typeface.DEFAULT;
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

	/**
	 * @return the margins in pixels, in the order top, left, bottom, right
	 */
	public int[] getMargins() {
		return mMargins;
	}

	/**
	 * @param margins the margins in pixels, in the order top, left, bottom, right
	 */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public void setShowLegend(boolean showLegend) {
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public Typeface getTextTypeface() {
		return mTextTypeface;
	}

	public void setTextTypeface(Typeface typeface) {
		mTextTypeface = typeface;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}
}
