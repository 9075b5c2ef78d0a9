/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.XYChart), which no package
 * registry serves: only the members the popup media adapters use, drawing plainly.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * A chart of XY series over two axes. Draws the margins, the axes and their labels, then each
 * series through drawSeries.
 */
public abstract class XYChart extends AbstractChart {
	protected XYMultipleSeriesDataset mDataset;
	protected XYMultipleSeriesRenderer mRenderer;
	// The plot area and axis ranges of the current draw
	private float mLeft;
	private float mTop;
	private float mRight;
	private float mBottom;
	protected double mMinX;
	protected double mMaxX;
	protected double mMinY;
	protected double mMaxY;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	/**
	 * No grid, legend or chart title is drawn here, unlike AChartEngine, which draws each one the
	 * renderer enables.
	 */
	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		paint.setAntiAlias(true);
		paint.setShader(null);
		int[] margins = mRenderer.getMargins();
		float textSize = mRenderer.getLabelsTextSize();
		// The axis labels are drawn in the margins, so these leave room for them
		mLeft = x + margins[1] + textSize * 3;
		mTop = y + margins[0];
		mRight = x + width - margins[3];
		mBottom = y + height - margins[2] - textSize * 2;
		if (mRenderer.getMarginsColor() != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(mRenderer.getMarginsColor());
			canvas.drawRect(x, y, x + width, mTop, paint);
			canvas.drawRect(x, mBottom, x + width, y + height, paint);
			canvas.drawRect(x, mTop, mLeft, mBottom, paint);
			canvas.drawRect(mRight, mTop, x + width, mBottom, paint);
		}
		setRanges();

		paint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(mLeft, mBottom, mRight, mBottom, paint);
		canvas.drawLine(mLeft, mTop, mLeft, mBottom, paint);

		boolean vertical = mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		setUpLabelPaint(mRenderer, paint);
		int xLabels = mRenderer.getXLabels();
		for (int i = 0; i < xLabels; i++) {
			double value = xLabels == 1 ? mMinX : mMinX + (mMaxX - mMinX) * i / (xLabels - 1);
			drawXLabel(canvas, value, formatValue(value), vertical, paint);
		}
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			drawXLabel(canvas, label.getKey(), label.getValue(), vertical, paint);
		}
		int yLabels = mRenderer.getYLabels();
		paint.setTextAlign(mRenderer.getYLabelsAlign());
		for (int i = 0; i < yLabels; i++) {
			double value = yLabels == 1 ? mMinY : mMinY + (mMaxY - mMinY) * i / (yLabels - 1);
			float[] point = toScreen(vertical ? mMinX : 0, value);
			if (vertical) {
				canvas.drawText(formatValue(value), point[0], mBottom + paint.getTextSize() + 2, paint);
			} else {
				canvas.drawText(formatValue(value), mLeft - 4, point[1] + paint.getTextSize() / 3, paint);
			}
		}

		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			float[] points = new float[series.getItemCount() * 2];
			for (int j = 0; j < series.getItemCount(); j++) {
				float[] point = toScreen(series.getX(j), series.getY(j));
				points[2 * j] = point[0];
				points[2 * j + 1] = point[1];
			}
			drawSeries(canvas, paint, points, series, i);
			if (mRenderer.isDisplayChartValues()) {
				setUpLabelPaint(mRenderer, paint);
				paint.setTextAlign(Paint.Align.CENTER);
				for (int j = 0; j < series.getItemCount(); j++) {
					canvas.drawText(formatValue(series.getY(j)), points[2 * j], points[2 * j + 1] - 4, paint);
				}
			}
		}
		paint.setShader(null);
	}

	/**
	 * Draws one series whose points are already in screen coordinates (x0, y0, x1, y1...).
	 */
	protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeries series,
			int seriesIndex);

	/**
	 * The renderer of the given series.
	 */
	protected SimpleSeriesRenderer getSeriesRenderer(int seriesIndex) {
		return mRenderer.getSeriesRendererAt(seriesIndex);
	}

	/**
	 * The screen position of a data value; with the VERTICAL orientation the X axis runs down the
	 * left side and the values grow to the right.
	 */
	protected float[] toScreen(double x, double y) {
		float fx = (float) ((x - mMinX) / (mMaxX - mMinX));
		float fy = (float) ((y - mMinY) / (mMaxY - mMinY));
		if (mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
			return new float[] { mLeft + fy * (mRight - mLeft), mTop + fx * (mBottom - mTop) };
		}
		return new float[] { mLeft + fx * (mRight - mLeft), mBottom - fy * (mBottom - mTop) };
	}

	/**
	 * The screen length of one unit on the X axis.
	 */
	protected float getXUnitLength() {
		boolean vertical = mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		return (float) ((vertical ? mBottom - mTop : mRight - mLeft) / (mMaxX - mMinX));
	}

	private void drawXLabel(Canvas canvas, double value, String text, boolean vertical, Paint paint) {
		float[] point = toScreen(value, mMinY);
		paint.setTextAlign(mRenderer.getXLabelsAlign());
		if (vertical) {
			canvas.drawText(text, mLeft - 4, point[1] + paint.getTextSize() / 3, paint);
		} else {
			canvas.drawText(text, point[0], mBottom + paint.getTextSize() + 2, paint);
		}
	}

	/**
	 * Takes each axis range from the renderer, or from the data where the renderer has none.
	 */
	private void setRanges() {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int j = 0; j < series.getItemCount(); j++) {
				minX = Math.min(minX, series.getX(j));
				maxX = Math.max(maxX, series.getX(j));
				minY = Math.min(minY, series.getY(j));
				maxY = Math.max(maxY, series.getY(j));
			}
		}
		mMinX = Double.isNaN(mRenderer.getXAxisMin()) ? minX : mRenderer.getXAxisMin();
		mMaxX = Double.isNaN(mRenderer.getXAxisMax()) ? maxX : mRenderer.getXAxisMax();
		mMinY = Double.isNaN(mRenderer.getYAxisMin()) ? minY : mRenderer.getYAxisMin();
		mMaxY = Double.isNaN(mRenderer.getYAxisMax()) ? maxY : mRenderer.getYAxisMax();
	}
}
