/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.BarChart), which no package
 * registry serves: only the members the popup media adapters use, drawing plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws a bar from 0 (or the nearest end of the value range) to each point; the series of one X
 * value stand side by side.
 */
public class BarChart extends XYChart {
	/**
	 * How the bars of several series share one X value: DEFAULT puts them side by side.
	 */
	public enum Type {
		DEFAULT
	}

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeries series, int seriesIndex) {
		int seriesCount = mDataset.getSeriesCount();
		float barWidth = (float) (getXUnitLength() / (1 + mRenderer.getBarSpacing()) / seriesCount);
		float offset = (seriesIndex - seriesCount / 2f) * barWidth;
		double base = Math.max(mMinY, Math.min(0, mMaxY));
		boolean vertical = mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < points.length; i += 2) {
			// A single series has a renderer per bar (the callers add one per value); otherwise
			// each series has one
			SimpleSeriesRenderer renderer = getSeriesRenderer(seriesCount == 1 ? i / 2 : seriesIndex);
			float[] start = toScreen(series.getX(i / 2), base);
			float left;
			float top;
			float right;
			float bottom;
			if (vertical) {
				left = Math.min(start[0], points[i]);
				right = Math.max(start[0], points[i]);
				top = points[i + 1] + offset;
				bottom = top + barWidth;
			} else {
				left = points[i] + offset;
				right = left + barWidth;
				top = Math.min(start[1], points[i + 1]);
				bottom = Math.max(start[1], points[i + 1]);
			}
			paint.setColor(renderer.getColor());
			paint.setShader(renderer.hasRampColor() ? new LinearGradient(left, top, vertical ? right : left,
					vertical ? top : bottom, renderer.getColor(), renderer.getRampColor(), Shader.TileMode.CLAMP) : null);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setShader(null);
	}
}
