/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.PieChart), which no package
 * registry serves: only the members the popup media adapters use, drawing plainly. The tap test
 * answers with a PieSliceSelection, as the modified build the adapters were made against did.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.PieSliceSelection;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * A pie: one slice per value of the series, in the colour of the renderer at the same index,
 * starting at 3 o'clock and going clockwise, with each category label outside its slice.
 */
public class PieChart extends AbstractChart {
	protected CategorySeries mDataset;
	protected DefaultRenderer mRenderer;
	// Centre and radius of the last draw, for the tap test
	private float mCenterX;
	private float mCenterY;
	private float mRadius;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public DefaultRenderer getRenderer() {
		return mRenderer;
	}

	/**
	 * No legend or chart title is drawn here, unlike AChartEngine, which draws them when the
	 * renderer shows them.
	 */
	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int[] margins = mRenderer.getMargins();
		float left = x + margins[1];
		float top = y + margins[0];
		float right = x + width - margins[3];
		float bottom = y + height - margins[2];
		// The labels go outside the circle, so the radius leaves room for them
		mRadius = Math.min(right - left, bottom - top) * 0.35f;
		mCenterX = (left + right) / 2;
		mCenterY = (top + bottom) / 2;
		RectF oval = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);
		paint.setAntiAlias(true);

		double total = getTotal();
		float angle = 0;
		for (int i = 0; i < mDataset.getItemCount(); i++) {
			float sweep = (float) (mDataset.getValue(i) / total * 360);
			SimpleSeriesRenderer renderer = mRenderer.getSeriesRendererAt(i);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getColor());
			paint.setShader(renderer.hasRampColor() ? new RadialGradient(mCenterX, mCenterY, mRadius,
					renderer.getColor(), renderer.getRampColor(), Shader.TileMode.CLAMP) : null);
			canvas.drawArc(oval, angle, sweep, true, paint);

			double middle = Math.toRadians(angle + sweep / 2);
			float labelX = mCenterX + (float) Math.cos(middle) * (mRadius + 8);
			float labelY = mCenterY + (float) Math.sin(middle) * (mRadius + 8);
			setUpLabelPaint(mRenderer, paint);
			paint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
			canvas.drawText(mDataset.getCategory(i), labelX, labelY + paint.getTextSize() / 2, paint);
			angle += sweep;
		}
		paint.setShader(null);
	}

	@Override
	public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
		double dx = screenPoint.getX() - mCenterX;
		double dy = screenPoint.getY() - mCenterY;
		if (dx * dx + dy * dy > mRadius * mRadius) {
			return null;
		}
		// Screen y grows downwards, so this angle runs clockwise from 3 o'clock, as the slices do
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0) {
			angle += 360;
		}
		double total = getTotal();
		double start = 0;
		for (int i = 0; i < mDataset.getItemCount(); i++) {
			double value = mDataset.getValue(i);
			start += value / total * 360;
			if (angle < start) {
				return new PieSliceSelection(mDataset.getCategory(i), value, value / total);
			}
		}
		return null;
	}

	private double getTotal() {
		double total = 0;
		for (int i = 0; i < mDataset.getItemCount(); i++) {
			total += mDataset.getValue(i);
		}
		return total;
	}
}
