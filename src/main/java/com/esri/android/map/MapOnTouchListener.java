package com.esri.android.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for motion event performed by the user on the map
 */
public class MapOnTouchListener implements android.view.View.OnTouchListener,
		MapGestureDetector.OnGestureListener {
	/** the tolerance, in pixel, of screen sensitivity */
	public static final int SENSITIVITY_TOLERANCE_INPIXEL = 5;

	/**
	 * the tolerance, in degree, of pinch zoom. When the degree is smaller than
	 * this value, it is treated as zooming.
	 */
	public static final int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;
	/**
	 * Used as the lower and upper clamp bounds of a double-tap drag, -0.25 and 0.25 of the screen
	 * height.
	 */
	private static final float maxScaleStep = -1.0f / 4.0f;
	private static final float minScaleStep = 1.0f / 4.0f;
	private final MapGestureDetector gestureDetector;
	private final MapView mapView;

	private float pinchLastDistance = Float.NaN;
	private double pinchLastAngle = Double.NaN;
	private boolean calloutHidden = false;
	private boolean pinchRotating = false;
	private boolean pinchZooming = false;
	private float pinchLastX0 = Float.NaN;
	private float pinchLastY0 = Float.NaN;
	private float pinchLastX1, pinchLastY1;
	private double pinchLastRadians = Double.NaN;
	private double pinchLastDegrees;
	private boolean calloutLongPress;
	private boolean longPressDragging = false;

	// margin for scrolling for screen
	private int edgeScrollMargin = 70;
	// divisor of the map extent for each edge scroll step
	private int zoomSensitivity = 150;
	private float screenWidth, screenHeight;

	// zooming from double tap
	Timer zoomTimer;
	/**
	 * Scale applied by ZoomTask on each tick; it is written by drag moves and read on the timer
	 * thread.
	 */
	private float zoomScale = 1.0f;
	private boolean doubleTapZooming = false;
	private boolean zoomPending = false;

	/** Constructor. */
	public MapOnTouchListener(Context context, MapView mapView) {
		this.gestureDetector = new MapGestureDetector(context, this);
		this.mapView = mapView;
		initScreenSize(context);
	}

	private void initScreenSize(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// get display metrics for current Android device
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// Display size in pixels, used for edge scrolling and to normalise double-tap drags.
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		// double the edge margin on 320 dpi screens
		if (displaymetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			edgeScrollMargin *= 2;
		}
	}

	/**
	 * Incorporate handling of touch events.
	 * 
	 * @param view
	 *            The view onto which touch events are delegated to.
	 * @param event
	 *            The motion event.
	 * 
	 * @return whether the gesture detector consumed the event
	 **/
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Handles map pan/drag while pointer is moving on the screen. If the
	 * magnifier is enabled on long press and the user has performed the
	 * long-press action without lifting the finger, the magnifier follows the
	 * finger and, with magnifier panning, the map scrolls near the screen
	 * edges. Callout dragging is done in
	 * CalloutPopupWindow.onDragPointerMove(). Else it displays the map pan/drag
	 * action.
	 * 
	 * 
	 * @param point1
	 *            The starting point of the map pan action in screen coordinate
	 * @param point2
	 *            The end point of the map pan action in screen coordinate
	 */
	@Override
	public boolean onDragPointerMove(MotionEvent point1, MotionEvent point2) {

		// Loading stays paused for the drag and is resumed in onDragPointerUp.
		mapView.setLoadingPaused(true);
		// If the user keeps pressing after a long press, move the magnifier
		if (mapView.magnifierOnLongPress & longPressDragging) {
			mapView.offsetLayers(point2.getX(), point2.getY());
			if (mapView.magnifierPan) {
				// get center of map
				Point centerPoint = mapView.getCenter();
				// get extent of map
				Envelope mapEnvelope = new Envelope();
				mapView.getExtent().queryEnvelope(mapEnvelope);
				// scroll the map when the finger is near a screen edge
				double newX = 0;
				double newY = 0;
				// One step is 1/150 of the visible extent; e.g. a 15000 unit wide extent moves the
				// center 100 units per move event while the finger stays within the margin.
				double deltaX = mapEnvelope.getWidth() / zoomSensitivity;
				double deltaY = mapEnvelope.getHeight() / zoomSensitivity;
				if (screenWidth - point2.getX() < edgeScrollMargin)
					newX = deltaX;
				else if (point2.getX() < edgeScrollMargin)
					newX = -deltaX;
				// The bottom margin lowers the center's y and the top margin raises it.
				if (screenHeight - point2.getY() < edgeScrollMargin)
					newY = -deltaY;
				else if (point2.getY() < edgeScrollMargin)
					newY = deltaY;

				if (newX != 0 || newY != 0)
					mapView.centerAt(new Point(newX + centerPoint.getX(), newY
							+ centerPoint.getY()), false);
			}
		}

		// Else if user has long-pressed a callout and now drags it
		else if (calloutLongPress) {
			CalloutPopupWindow.onDragPointerMove(mapView, point2);
		}

		else {
			mapView.handlePointerMove(point1.getX(), point1.getY(), point2.getX(),
					point2.getY(), false);
		}

		return true;
	}

	/**
	 * performs movement in the map in the direction of the drag.
	 * 
	 * @param point1
	 *            The starting point of the map pan action in screen coordinate
	 * @param point2
	 *            The end point of the map pan action in screen coordinate
	 */
	@Override
	public boolean onDragPointerUp(MotionEvent point1, MotionEvent point2) {

		mapView.setLoadingPaused(false);
		// Each branch clears the mode it ends, so the next drag starts as a plain pan.
		if (mapView.magnifierOnLongPress && longPressDragging) {
			mapView.cancelAnimation();
			longPressDragging = false;
		} else if (calloutLongPress) {
			CalloutPopupWindow.onDragPointerUp(mapView, point2);
			calloutLongPress = false;
		} else if (mapView.panListener == null) {
			mapView.handlePointerMove(point1.getX(), point1.getY(), point2.getX(),
					point2.getY(), true);
		} else {
			// Notify the pan listener before and after panning
			mapView.panListener.prePointerUp(point1.getX(), point1.getY(),
					point2.getX(), point2.getY());
			// The pan listener is called right before and right after the final move is applied.
			mapView.handlePointerMove(point1.getX(), point1.getY(), point2.getX(),
					point2.getY(), true);
			mapView.panListener.postPointerUp(point1.getX(), point1.getY(),
					point2.getX(), point2.getY());
		}
		return true;
	}

	/**
	 * Starts a pinch on the map and sets the initial angle and distance
	 * 
	 * @param event
	 *            MotionEvent
	 */
	@Override
	public boolean onPinchPointersDown(MotionEvent event) {

		// Hide existing callouts
		hideCallout();

		// Start on first pointer down continue
		float pivotX0 = event.getX(0);
		float pivotY0 = event.getY(0);
		float pivotX1 = event.getX(1);
		float pivotY1 = event.getY(1);
		mapView.beginPinch(pivotX0, pivotY0, pivotX1, pivotY1);
		mapView.setLoadingPaused(true);
		pinchLastAngle = Double.NaN;
		pinchLastDistance = Float.NaN;
		pinchLastX0 = event.getX(0);
		pinchLastY0 = event.getY(0);
		pinchLastX1 = event.getX(1);
		pinchLastY1 = event.getY(1);
		// Baseline angle of the line from finger 0 to finger 1, and the distance between them;
		// later moves are measured against these.
		pinchLastRadians = Math.atan2(pinchLastY1 - pinchLastY0, pinchLastX1
				- pinchLastX0);
		pinchRotating = false;
		pinchLastDegrees = Math.toDegrees(pinchLastRadians);
		pinchLastAngle = pinchLastDegrees;
		pinchLastDistance = (float) Math.sqrt((pinchLastY1 - pinchLastY0)
				* (pinchLastY1 - pinchLastY0) + (pinchLastX1 - pinchLastX0)
				* (pinchLastX1 - pinchLastX0));

		return true;
	}

	/**
	 * Rotate, scale, pan/drag the map when the touches move on the screen.
	 * 
	 * @param event
	 *            MotionEvent
	 */
	@Override
	public boolean onPinchPointersMove(MotionEvent event) {

		float pivotX0 = event.getX(0);
		float pivotY0 = event.getY(0);
		float pivotX1 = event.getX(1);
		float pivotY1 = event.getY(1);

		// Classification runs only until pinchRotating is set, then the kind of pinch stays fixed.
		// isRotatingPinch returns true for a zoom, which is stored in pinchZooming.
		if (!pinchRotating)
			pinchZooming = isRotatingPinch(pivotX0, pivotY0, pivotX1, pivotY1);
		// Updated after classification, which reads the previous positions.
		pinchLastX0 = pivotX0;
		pinchLastY0 = pivotY0;
		pinchLastX1 = pivotX1;
		pinchLastY1 = pivotY1;
		if (pinchRotating) {
			double angle = 0;
			// A zooming pinch passes angle 0, so only a pinch classified as rotating turns the
			// map.
			if (!pinchZooming) // a rotating pinch
				angle = angleDelta(pivotX0, pivotY0, pivotX1, pivotY1);
			float scale = scaleRatio(pivotX0, pivotY0, pivotX1, pivotY1);
			mapView.onPinchMove(pivotX0, pivotY0, pivotX1, pivotY1, scale, angle,
					!pinchZooming);
		} else {
			// Before classification the baselines follow the fingers, so the first scale and angle
			// are measured from the last move, not from the down.
			pinchLastDegrees = Math.toDegrees(Math.atan2(pinchLastY1
					- pinchLastY0, pinchLastX1 - pinchLastX0));
			pinchLastAngle = pinchLastDegrees;
			pinchLastDistance = (float) Math.sqrt((pinchLastY1 - pinchLastY0)
					* (pinchLastY1 - pinchLastY0) + (pinchLastX1 - pinchLastX0)
					* (pinchLastX1 - pinchLastX0));
		}

		return true;
	}

	/**
	 * Finishes the pinch when one of the two fingers lifts up.
	 * 
	 * @param event
	 *            MotionEvent
	 */
	@Override
	public boolean onPinchPointersUp(MotionEvent event) {

		// Resume loading layers
		mapView.setLoadingPaused(false);

		// Get last two pinch pivot points
		float pivotX0 = event.getX(0);
		float pivotY0 = event.getY(0);
		float pivotX1 = event.getX(1);
		float pivotY1 = event.getY(1);

		// Perform the actual pinch, whatever it may be by the preceding motions
		float scale = scaleRatio(pivotX0, pivotY0, pivotX1, pivotY1);
		// Scale is the ratio to the distance at the last move; resetting the baselines to NaN
		// makes the next pinch start at ratio 1 and angle delta 0.
		mapView.onPinchUp(pivotX0, pivotY0, pivotX1, pivotY1, scale);

		// "Zero out" pinch variables
		pinchLastDistance = Float.NaN;
		pinchLastAngle = Double.NaN;

		// Refresh all callouts to correct positions on the screen
		CalloutPopupWindow.refreshAll(mapView);

		// Show callout after pinch
		showCallout();

		// Disable magnifier after user had just panned in between
		if (mapView.magnifierOnLongPress) {
			mapView.cancelAnimation();
			longPressDragging = false;
		}

		return true;
	}

	/**
	 * Determines the kind of pinch from the direction of movement of the two
	 * fingers. Once either finger has moved past the sensitivity tolerance,
	 * the pinch is classified and pinchRotating is set.
	 * 
	 * @return true if the fingers move along the line between them (a zoom),
	 *         false otherwise.
	 */
	private boolean isRotatingPinch(float pivotX0, float pivotY0, float pivotX1,
			float pivotY1) {

		// distances of the pinch points
		int distance0 = (int) Math.sqrt((pivotY0 - pinchLastY0)
				* (pivotY0 - pinchLastY0) + (pivotX0 - pinchLastX0)
				* (pivotX0 - pinchLastX0));
		int distance1 = (int) Math.sqrt((pivotY1 - pinchLastY1)
				* (pivotY1 - pinchLastY1) + (pivotX1 - pinchLastX1)
				* (pivotX1 - pinchLastX1));

		// Direction of the finger motion
		double direction0 = 0.0;
		double direction1 = 0.0;
		boolean rotating = false;

		// Classification waits until either finger moved at least 5 px since the last event.
		if (distance0 >= SENSITIVITY_TOLERANCE_INPIXEL
				|| distance1 >= SENSITIVITY_TOLERANCE_INPIXEL) {
			direction0 = Math.toDegrees(Math.atan2(pivotY0 - pinchLastY0,
					pivotX0 - pinchLastX0));
			// Directions are folded into 0 to 180 degrees, so moving toward or away from the other
			// finger along the same line compares equal; e.g. -150 becomes 30.
			if (direction0 < 0)
				// Direction quantity will always be positive
				direction0 += 180;
			direction1 = Math.toDegrees(Math.atan2(pivotY1 - pinchLastY1,
					pivotX1 - pinchLastX1));
			if (direction1 < 0)
				// Direction quantity will always be positive
				direction1 += 180;

			// Since angle can be negative when it really should be the opposite
			// adjust
			if (pinchLastDegrees < 0)
				// Direction quantity will always be positive
				pinchLastDegrees = 180 + pinchLastDegrees;

			// For zooming with one finger stationary
			if (distance0 == 0
					&& Math.abs(direction1 - pinchLastDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
				// Within 60 degrees of the finger line counts as zooming; when one finger moved
				// less than 1 px, only the other finger's direction is checked.
				rotating = pinchRotating = true;
			} else if (distance1 == 0
					&& Math.abs(direction0 - pinchLastDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
				rotating = pinchRotating = true;
			} else if (Math.abs(direction1 - pinchLastDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE
					&& Math.abs(direction0 - pinchLastDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
				rotating = pinchRotating = true;
			} else {
				// Any other motion is a rotation; pinchRotating is set in every branch, so
				// classification happens once per pinch.
				rotating = false;
				pinchRotating = true;
			}
		}

		return rotating;
	}

	/**
	 * Compute the delta angle from 2 MotionEvent objects and the last angle.
	 * 
	 * @param x0
	 *            The 1st MotionEvent for which to compute the angle.
	 * @param y0
	 *            The 1st MotionEvent for which to compute the angle.
	 * @param x1
	 *            The 2nd MotionEvent for which to compute the angle.
	 * @param y1
	 *            The 2nd MotionEvent for which to compute the angle.
	 * @return The delta rotation in degrees.
	 */
	private double angleDelta(float x0, float y0, float x1, float y1) {

		// compute the angle of the current pinch
		double radians = Math.atan2(y1 - y0, x1 - x0);
		double degrees = Math.toDegrees(radians);

		// compute the angular difference
		double delta = 0.0;
		// The first call after a reset returns 0 and only records the angle; e.g. 30 then 40
		// degrees gives a delta of -10.
		if (!Double.isNaN(pinchLastAngle))
			delta = pinchLastAngle - degrees;

		// remember the angle and return the delta
		pinchLastAngle = degrees;
		return delta;
	}

	/**
	 * Compute the scale ratio from 2 MotionEvent objects and the last distance
	 * in pixels.
	 * 
	 * @param x0
	 *            The 1st MotionEvent for which to compute the angle.
	 * @param y0
	 *            The 1st MotionEvent for which to compute the angle.
	 * @param x1
	 *            The 2nd MotionEvent for which to compute the angle.
	 * @param y1
	 *            The 2nd MotionEvent for which to compute the angle.
	 * @return The scale ratio.
	 */
	private float scaleRatio(float x0, float y0, float x1, float y1) {

		// compute the current distance in pixels
		float deltaX = Math.abs(x1 - x0);
		float deltaY = Math.abs(y1 - y0);
		float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		float ratio = 1.0f;
		// Example: 200 px last and 220 px now gives 1.1; a NaN baseline gives 1.0.
		if (!Float.isNaN(pinchLastDistance))
			ratio = distance / pinchLastDistance;

		// ratio is greater than 1 (i.e. zoom in) if pinchLastDistance <
		// distance in pixels
		pinchLastDistance = distance;
		return ratio;
	}

	/**
	 * Zooms the map in at the location of the double tap.
	 * 
	 * @param e
	 *            the double tap gesture.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		mapView.setLoadingPaused(false);
		mapView.zoomInAt(e.getX(), e.getY(), true);
		return true;
	}

	@Override
	public void onMultiPointersSingleTap(MotionEvent e) {
		mapView.setLoadingPaused(false);
		// A multi-finger tap zooms the map out.
		mapView.zoomout();
	}

	/**
	 * Handles long key press interaction by the user on the map.
	 * 
	 * @param e
	 *            the coordinates of where the long key press occurred.
	 */
	@Override
	public void onLongPress(MotionEvent e) {

		// initialize variable
		calloutLongPress = false;
		// A long-press listener returning true takes over the gesture; neither magnifier nor
		// callout handling runs.
		if (mapView.longPressListener == null
				|| !mapView.longPressListener.onLongPress(e.getX(), e.getY())) {
			// If the magnifier is enabled on long press, show it
			if (mapView.magnifierOnLongPress) {
				longPressDragging = true;
				mapView.offsetLayers(e.getX(), e.getY());
			} else {
				// Sets calloutLongPress so the later drag moves and the up go to
				// CalloutPopupWindow.
				if (CalloutPopupWindow.onLongPress(e)) {
					// Check if user is long-pressing a point on the callout
					calloutLongPress = true;
				}
			}
		}
	}

	/**
	 * restore the layers to their previous state prior to the long-press offset
	 * action, after the finger lifts up and the magnifier is no longer active
	 */
	@Override
	public boolean onLongPressUp(MotionEvent e) {
		// Only the magnifier mode needs undoing here; a callout long press is ended by
		// onDragPointerUp.
		if (mapView.magnifierOnLongPress) {
			mapView.cancelAnimation();
			longPressDragging = false;
		}
		return true;
	}

	/**
	 * handles single tap user interaction
	 * 
	 * @param e
	 *            the coordinates of where the single tap occurred.
	 */
	@Override
	public boolean onSingleTap(MotionEvent e) {

		if (mapView.singleTapListener != null) {
			mapView.singleTapListener.onSingleTap(e.getX(), e.getY());
		}
		return true;
	}

	/**
	 * handles fling user interaction
	 * 
	 * @param e1
	 *            the down event that started the fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

		mapView.setLoadingPaused(false);
		mapView.onFling(e1, e2, vx, vy, true);
		return true;
	}

	/**
	 * Zooms the map in and out with a double tap follow by a drag, depending
	 * on the vertical direction of the drag.
	 * 
	 * @param d
	 *            the double tap gesture.
	 * @param e
	 *            the drag motion of the fingers
	 */
	@Override
	public boolean onDoubleTapDrag(MotionEvent d, MotionEvent e) {

		// Double tap + drag zooms only when one-finger zoom is allowed
		if (mapView != null && mapView.isAllowOneFingerZoom()) {

			// Vertical movement since the second down, as a fraction of screen height; under 2%
			// ends any running zoom. On a 1920 px screen that is 38 px; a 96 px drag (0.05) gives
			// zoomScale 1.005, and beyond a quarter screen it is clamped to 0.975 or 1.025.
			float drag = (e.getY(0) - d.getY(0)) / screenHeight;
			if (Math.abs(drag) > 0.02f) {
				zoomScale = 1.0f + clampFloat(drag, maxScaleStep, minScaleStep)
						/ 10.0f;
				// Only the first qualifying move starts the timer; later moves only change
				// zoomScale.
				if (!doubleTapZooming) {
					doubleTapZooming = true;
					zoomPending = true;
					hideCallout();
					mapView.setLoadingPaused(true);
					if (zoomTimer == null) {
						zoomTimer = new Timer();
					}
					// Repeats every 16 ms from now until endDoubleTapZoom cancels it.
					zoomTimer.schedule(new ZoomTask(), 0, 16);
				}
			} else {
				endDoubleTapZoom();
			}
		}
		return false;
	}

	/**
	 * gracefully terminates performed double tap + zoom action in map
	 * 
	 * @param e
	 *            the double tap gesture.
	 */
	@Override
	public boolean onDoubleTapDragUp(MotionEvent e) {

		// zoomPending is set only when a drag zoom started; without it, the up is handled as a
		// plain double-tap zoom in.
		endDoubleTapZoom();
		// A check for zoomPending is necessary to prevent unwanted
		// double-tap-zooms after a user finishes dragging.
		if (!zoomPending)
			return onDoubleTap(e);
		zoomPending = false;
		return true;
	}

	private float clampFloat(float value, float min, float max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * perform final actions in map after user concluded double tap + zoom
	 */
	private void endDoubleTapZoom() {
		if (zoomTimer != null) {
			// A cancelled Timer cannot schedule again, so it is dropped and a new one is created
			// for the next drag zoom.
			zoomTimer.cancel();
			zoomTimer = null;
		}
		doubleTapZooming = false;
		mapView.setLoadingPaused(false);
		// Show callout
		showCallout();
	}

	/**
	 * Task to perform periodical zoom during double tap + drag.
	 */
	private class ZoomTask extends TimerTask {
		/**
		 * Runs on the Timer's thread every 16 ms and applies the latest zoomScale each tick, so
		 * zooming continues while the finger is held still.
		 */
		@Override
		public void run() {
			// applies the current zoom scale, scheduled every 16 ms
			mapView.rotate(zoomScale);
		}
	}

	/** Hide the current callout (if present) and keep track of it. */
	private void hideCallout() {

		// hide the current callout (if there is one)
		if (mapView.getCallout().isShowing()) {
			mapView.getCallout().hide();
			// Only a callout hidden here is shown again by showCallout.
			calloutHidden = true;
		}
	}

	/** Show the callout again if it was hidden earlier on. */
	private void showCallout() {

		// Show callout after pinching the map in and out
		if (calloutHidden) {
			mapView.getCallout().show();
			calloutHidden = false;
		}
	}
}
