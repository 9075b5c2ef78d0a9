/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.LineChart), which no package
 * registry serves: only the members the popup media adapters use, drawing plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Joins the points of each series with lines and marks each point with the series' point style.
 */
public class LineChart extends XYChart {

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeries series, int seriesIndex) {
		XYSeriesRenderer renderer = (XYSeriesRenderer) getSeriesRenderer(seriesIndex);
		paint.setShader(null);
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 2; i < points.length; i += 2) {
			canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
		}
		if (renderer.getPointStyle() == PointStyle.DIAMOND) {
			float size = mRenderer.getPointSize();
			paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < points.length; i += 2) {
				Path diamond = new Path();
				diamond.moveTo(points[i], points[i + 1] - size);
				diamond.lineTo(points[i] + size, points[i + 1]);
				diamond.lineTo(points[i], points[i + 1] + size);
				diamond.lineTo(points[i] - size, points[i + 1]);
				diamond.close();
				canvas.drawPath(diamond, paint);
			}
		}
	}
}
