/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.AbstractChart), which no
 * package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

import java.io.Serializable;

/**
 * A chart that draws itself into a rectangle of a canvas.
 */
public abstract class AbstractChart implements Serializable {

	/**
	 * Draws the chart into the rectangle at (x, y) of the given size.
	 */
	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/**
	 * @return the chart element at the screen point of the last draw, or null if there is none
	 */
	public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
		return null;
	}

	/**
	 * Sets the paint up for label text: the renderer's labels colour, text size and typeface.
	 */
	protected void setUpLabelPaint(DefaultRenderer renderer, Paint paint) {
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTypeface(renderer.getTextTypeface());
	}

	/**
	 * Whole numbers without decimals, others rounded to two decimals.
	 */
	protected static String formatValue(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 100) / 100.0);
	}
}
