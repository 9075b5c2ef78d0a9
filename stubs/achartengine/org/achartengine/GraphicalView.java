/*
 * Stand-in for the chart library AChartEngine (org.achartengine.GraphicalView), which no package
 * registry serves: only the members the popup media adapters use. setGestureDetector is a member
 * of the modified build the adapters were made against; no release has it.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/**
 * A view that draws a chart over its whole area.
 */
public class GraphicalView extends View {
	private final AbstractChart mChart;
	private final Paint mPaint = new Paint();
	private GestureDetector mGestureDetector;

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		mChart = chart;
	}

	/**
	 * Hands the view's touch events to the detector.
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			return mGestureDetector.onTouchEvent(event);
		}
		// Here touches go to View; AChartEngine's view pans and zooms when enabled.
		return super.onTouchEvent(event);
	}
}
