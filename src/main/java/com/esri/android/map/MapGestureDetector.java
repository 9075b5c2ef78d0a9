package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accepts MotionEvents, dispatching them to the appropriate callbacks on the
 * wrapped OnGestureListener.
 * 
 *  Gesture detector for the different gestures on the map. It wraps a
 *  GestureDetector and delivers events through OnGestureListener:
 *  
 *  - single taps, once the double tap timeout has passed
 *  - long presses and the release after a long press
 *  - one-finger drags, as drag move and drag up events
 *  - flings
 *  - multi-touch pinches (down, move, up) and multi-finger taps
 *  - double taps and double-tap drags
 */
@Deprecated
public class MapGestureDetector {
	
	/**
	 * The listener that is used to notify when gestures occur. Applications
	 * will implement this interface to receive a variety of events.
	 */
	@Deprecated
	public static interface OnGestureListener {

		/**
		 * Notified when more than one finger taps the screen quickly without
		 * moving.
		 * 
		 * @param e
		 *            The up event of the tap.
		 */
		public void onMultiPointersSingleTap(MotionEvent e);

		/**
		 * Notified when a pinch with more than one finger starts.
		 * 
		 * @param e
		 *            The initial down event of the pinch.
		 */
		public boolean onPinchPointersDown(MotionEvent e);

		/**
		 * Notified when one of the more than one fingers scrolling or moving.
		 * 
		 * @param e
		 *            The move motion event of the pinch.
		 */
		public boolean onPinchPointersMove(MotionEvent e);

		/**
		 * Notified when one of the pinch or multiple touch point lifts up.
		 * 
		 * @param e
		 *            The up motion event.
		 */
		public boolean onPinchPointersUp(MotionEvent e);

		/**
		 * Notified when a single tap is confirmed, i.e. no second tap followed
		 * within the double tap timeout.
		 * 
		 * @param e
		 *            The down motion event.
		 */
		public boolean onSingleTap(MotionEvent e);

		/**
		 * Notified of a double-tap event that was not followed by a drag.
		 * 
		 * @param e
		 *            The up motion event of the second tap.
		 */
		public boolean onDoubleTap(MotionEvent e);

		/**
		 * Notified when the finger moves after the second tap of a double tap.
		 * 
		 * @param d
		 *            The down motion event of the second tap.
		 * @param e
		 *            The motion event that occurred during the move phase of
		 *            the double-tap gesture.
		 */
		public boolean onDoubleTapDrag(MotionEvent d, MotionEvent e);

		/**
		 * Notified when the finger lifts up at the end of a double-tap drag.
		 * 
		 * @param e
		 *            The up motion event.
		 */
		public boolean onDoubleTapDragUp(MotionEvent e);

		/** Notified when the user is touched window longer time */
		public void onLongPress(MotionEvent e);

		public boolean onLongPressUp(MotionEvent e);
		
		/**
		 * Notified of fling event after scrolling.
		 * 
		 * @param e1
		 *            The 1st down motion event that started the fling.
		 * @param e2
		 *            The move motion event that triggered the current onFling.
		 * @param velocityX
		 *            The velocity of this fling measured in pixels per second
		 *            along the x axis.
		 * @param velocityY
		 *            The velocity of this fling measured in pixels per second
		 *            along the y axis.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY);

		/**
		 * Notified when a one-finger drag ends.
		 * 
		 * @param e1
		 *            The last motion event of the drag.
		 * @param e2
		 *            The motion event that ends the drag.
		 */
		public boolean onDragPointerUp(MotionEvent e1, MotionEvent e2);

		/**
		 * Notified while a one-finger drag moves.
		 * 
		 * @param e1
		 *            The previous motion event of the drag.
		 * @param e2
		 *            The current move motion event.
		 */
		public boolean onDragPointerMove(MotionEvent e1, MotionEvent e2);

	}

	// listener that receives the map gestures
	final OnGestureListener listener;
	// a real gesture detector
	final GestureDetector gestureDetector;
	// handler used by the gesture detector
	final Handler handler = new Handler();

	// gesture callback forwarder, used by the gesture detector of the map
	private final GestureForwarder gestureForwarder = new GestureForwarder();

	// Conditions that toggles from onTouch events and gestures
	private int tapTimeout;
	private int doubleTapTimeout;
	private int pinchSlop;
	/**
	 * Minimum time in milliseconds between the second tap's down and a move before that move
	 * counts as a double-tap drag.
	 */
	private final int doubleTapDragDelay = 50;
	private boolean multiTouch = false;
	private boolean dragging = false;
	private boolean touching = false;
	private boolean longPressFired = false;
	private boolean doubleTapDown = false;
	private boolean flingEnabled = true;
	private boolean doubleTapDragging = false;
	private boolean longPressToggled = false;
	private boolean singleTapPending = false;
	/**
	 * True from a recorded two-finger down until onPinchPointersDown is sent; while it stays true,
	 * an up can only end as a multi-finger tap.
	 */
	private AtomicBoolean pinchStarted = new AtomicBoolean(false);

	// last down events
	private MotionEvent lastDragEvent;
	private MotionEvent lastDownEvent = null;
	private MotionEvent pinchDownEvent = null;
	private float pinchCenterX = 0, pinchCenterY = 0;
	private float pinchDownX0 = 0, pinchDownY0 = 0, pinchDownX1 = 0,
			pinchDownY1 = 0;

	/**
	 * Creates the wrapped GestureDetector with this class's own Handler, so its tap and long-press
	 * timers post to the looper of the thread that builds this detector.
	 */
	public MapGestureDetector(Context context, OnGestureListener listener) {
		// use a gesture forwarder
		gestureDetector = new GestureDetector(context, gestureForwarder,
				handler);
		this.listener = listener;
		this.initThresholds(context);
	}

	/**
	 * Example: at density 2.0, pinchSlop = (int)(2.0 * 100 + 0.5) = 200. handlePinch compares it
	 * with the squared distance each finger moved, so 200 allows about 14 px.
	 */
	private void initThresholds(Context context) {
		// fetch the display density from the context
		float denstiy = context.getResources().getDisplayMetrics().density;
		// extract timeout constants from ViewConfiguration
		tapTimeout = ViewConfiguration.getTapTimeout();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// touch slop is measured in pixels,
		// make it resolution independent by multiplying by density
		pinchSlop = (int) (denstiy * 100 + 0.5f);
	}

	/**
	 * Works on a copy from MotionEvent.obtain, because the event is kept as lastDragEvent or
	 * pinchDownEvent after this call returns, and the caller may recycle the original.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		MotionEvent event_ = MotionEvent.obtain(event);
		int action = event_.getAction();
		int pointers = event_.getPointerCount();
		// Two or more pointers first end a running one-finger drag, so the listener sees
		// onDragPointerUp before any pinch callback, and cancel a pending single tap. While
		// multiTouch is set, one-pointer events are not handled.
		if (pointers > 1) {
			finishDrag(event_);
			resetDoubleTap(event_);
			this.multiTouch = true;
			this.singleTapPending = false;
			consumed = handlePinch(action, event_);
		} else if (pointers == 1 && !this.multiTouch)
			consumed = handleSingleTouch(action, event_);
		// multiTouch is reset only after the event was dispatched, so the first one-pointer event
		// after a pinch is still dropped and single-touch handling resumes with the next one.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			clearMultiTouch(pointers);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			if (action == MotionEvent.ACTION_CANCEL)
				resetDoubleTap(event_);
			clearMultiTouch(pointers);
			break;
		}
		return consumed;
	}

	/** Clears the state of the second tap of a double tap that will not see its up. */
	private void resetDoubleTap(MotionEvent event) {
		if (!doubleTapDown)
			return;
		// The wrapped detector misses that up too; without a cancel it would hand the next
		// gesture to onDoubleTapEvent, where lastDownEvent is now null.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		gestureDetector.onTouchEvent(cancel);
		cancel.recycle();
		// Like finishDrag, a running double-tap drag is ended, so the listener stops its zoom.
		if (endDoubleTap())
			listener.onDoubleTapDragUp(event);
	}

	/**
	 * Ends the second tap of a double tap: long press comes back if it was turned off for it.
	 * Returns whether the tap had become a double-tap drag.
	 */
	private boolean endDoubleTap() {
		if (longPressToggled) {
			gestureDetector.setIsLongpressEnabled(true);
			longPressToggled = false;
		}
		lastDownEvent = null;
		doubleTapDown = false;
		boolean dragging = doubleTapDragging;
		doubleTapDragging = false;
		return dragging;
	}

	/** Notify the listener. */
	private void finishDrag(MotionEvent event) {
		// Reports the end of a one-finger drag once; the flag is cleared right after.
		if (dragging) {
			this.listener.onDragPointerUp(this.lastDragEvent, event);
			dragging = false;
		}
	}

	/** Clears multi-touch mode. */
	private void clearMultiTouch(int pointers) {
		// for the second gesture without re-touching
		if (pointers == 1)
			this.multiTouch = false;
	}

	/** Handles multi-touch pinch. */
	private boolean handlePinch(int action, MotionEvent event) {
		// Indices 0 and 1 are read unconditionally, so callers must pass an event with at least
		// two pointers.
		boolean consumed = false;

		// take first two touches
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);

		// The raw action is compared, so POINTER_DOWN matches only when pointer 0 goes down and
		// POINTER_2_DOWN only when pointer 1 does; other pointer indices match no case.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// record the first down point of the pinch and also the center
			if (event.getPointerCount() > 1) {
				pinchDownX0 = event.getX(0);
				pinchDownY0 = event.getY(0);
				pinchDownX1 = event.getX(1);
				pinchDownY1 = event.getY(1);
				// Center is truncated to whole pixels, e.g. fingers at x 100 and 251 give 175. A
				// nonzero center also marks that a pinch down was recorded.
				pinchCenterX = (int) ((pinchDownX0 + pinchDownX1) / 2);
				pinchCenterY = (int) ((pinchDownY0 + pinchDownY1) / 2);
				pinchDownEvent = event;
				pinchStarted.set(true);
			}
			break;
		// When a pointer goes up, the stored drag event is moved to pointer 1, so the next
		// one-finger move pans from there.
		case MotionEvent.ACTION_POINTER_UP:
			// when a pointer lifts up, move the lastDragEvent to the
			// second pointer
			if (lastDragEvent != null)
				lastDragEvent.setLocation(event.getX(1), event.getY(1));
			// fall through
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_CANCEL:
			if (event.getPointerCount() > 1) {
				// Duration runs from the first finger's down of the whole gesture, so a
				// multi-finger tap needs the fingers down and one lifted within tapTimeout.
				long duration = event.getEventTime() - event.getDownTime();
				// A pinch that already sent onPinchPointersDown ends with onPinchPointersUp; one
				// that never started can only end as a multi-finger tap, and only if both fingers
				// stayed within the slop.
				if (!pinchStarted.get())
					consumed |= this.listener.onPinchPointersUp(event);
				else if (duration < tapTimeout) {
					float dx0 = pinchDownX0 - x0;
					float dy0 = pinchDownY0 - y0;
					float dx1 = pinchDownX1 - x1;
					float dy1 = pinchDownY1 - y1;

					if (dx0 * dx0 + dy0 * dy0 < this.pinchSlop
							&& dx1 * dx1 + dy1 * dy1 < this.pinchSlop) {
						listener.onMultiPointersSingleTap(event);
					}
				}
				// Zeroing the center blocks the move case until the next pointer down records a
				// new pinch.
				pinchDownX0 = pinchDownY0 = pinchDownX1 = pinchDownY1 = 0;
				pinchCenterX = pinchCenterY = 0;
			}

			// Runs for every up or cancel, also when only one pointer is left.
			pinchStarted.set(false);
			pinchDownEvent = null;
			touching = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are handled only after a pinch down was recorded and while two pointers
			// remain.
			if (pinchCenterX > 0 && pinchCenterY > 0
					&& event.getPointerCount() > 1) {
				float dx0 = pinchDownX0 - x0;
				float dy0 = pinchDownY0 - y0;
				float dx1 = pinchDownX1 - x1;
				float dy1 = pinchDownY1 - y1;

				// start the pinch once it lasts long enough or moves past the slop
				if (event.getEventTime() - event.getDownTime() > 100
						|| dx0 * dx0 + dy0 * dy0 > this.pinchSlop
						|| dx1 * dx1 + dy1 * dy1 > this.pinchSlop) {
					// The pinch starts 100 ms after the first down or once either finger passes
					// the slop; getAndSet sends onPinchPointersDown once per recorded down, with
					// the stored down event.
					if (pinchStarted.getAndSet(false))
						this.listener.onPinchPointersDown(pinchDownEvent);
					if(!pinchStarted.get())
					consumed |= this.listener.onPinchPointersMove(event);					
				}
			}
			// Kept so a later pointer up can relocate it for a following drag.
			this.lastDragEvent = event;
			break;
		}
		return consumed;
	}

	/** Handles single touch. */
	private boolean handleSingleTouch(int action, MotionEvent event) {
		boolean consumed = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new down re-arms the pending single tap and stores the down as the origin of the
			// first drag move.
			touching = true;
			singleTapPending = true;
			this.dragging = false;
			this.lastDragEvent = event;
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// During the second tap of a double tap, moves belong to the double-tap drag and are
			// not reported as a drag.
			if (!this.doubleTapDown) {
				consumed |= this.listener.onDragPointerMove(this.lastDragEvent,
						event);
				this.dragging = true;
			}
			this.lastDragEvent = event;
			break;
		case MotionEvent.ACTION_UP:
			// Fling is allowed by default and turned off only for a drag held longer than
			// doubleTapTimeout, so a slow drag ends without a fling.
			this.flingEnabled = true;

			long duration = event.getEventTime() - event.getDownTime();
			if (this.dragging && !this.doubleTapDown) {
				consumed |= this.listener.onDragPointerUp(this.lastDragEvent,
						event);
				this.dragging = false;
				this.lastDragEvent = null;
				if (duration > this.doubleTapTimeout)
					this.flingEnabled = false;
			}
			if (this.longPressFired) {
				this.longPressFired = false;
				consumed |= this.listener.onLongPressUp(event);
			}
			break;
		}
		// The wrapped detector sees the event after the flags above are updated, so onFling and
		// onSingleTapConfirmed read the state for this event.
		consumed |= this.gestureDetector.onTouchEvent(event);
		return consumed;
	}

	/**
	 * A simple gesture callback forwarder.
	 */
	class GestureForwarder implements GestureDetector.OnGestureListener,
			GestureDetector.OnDoubleTapListener {

		/**
		 * Notifies the listener about double taps and double-tap drags.
		 * 
		 * A move later than the drag delay after the second down starts a
		 * double-tap drag; the following up ends it. Otherwise the up is
		 * delivered as a double tap.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {

			boolean consumed = false;
			switch (event.getAction()) {
			// Disables long press for the second tap so holding it does not also fire onLongPress;
			// longPressToggled restores it on up only if this code turned it off.
			case MotionEvent.ACTION_DOWN:
				lastDownEvent = event;
				doubleTapDown = true;
				if (gestureDetector.isLongpressEnabled()) {
					longPressToggled = true;
					gestureDetector.setIsLongpressEnabled(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// lastDownEvent must have been set by the down of the second tap before any move
				// arrives.
				if (event.getEventTime() - lastDownEvent.getEventTime() > doubleTapDragDelay) {
					doubleTapDragging = true;
					listener.onDoubleTapDrag(lastDownEvent, event);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A second tap that moved late enough ends as a double-tap drag up, otherwise as a
				// double tap.
				if (endDoubleTap()) {
					consumed = listener.onDoubleTapDragUp(event);
				} else {
					consumed = listener.onDoubleTap(event);
				}
				break;
			}
			return consumed;
		}

		/** Will return false, since double taps are delivered via onDoubleTapEvent. */
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return false;
		}

		/** Will return false, since single tap will be delivered later. */
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// we do not complain, because single tap will be delivered
			return false;
		}

		/** Ignored. */
		@Override
		public void onShowPress(MotionEvent event) {
			return;
		}

		/** Ignored, but we return false, because somebody else might catch it */
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		/** Ignored, but we return false, because somebody else might catch it */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			// we do not complain, because drag will be delivered via touch
			return false;
		}

		/**
		 * Delays the single tap notification via touch until the double tap
		 * detection's timeout has passed
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			boolean consumed = false;
			// A new pinch clears the flag, so a tap that grew into multi-touch is never confirmed;
			// each down reports at most one single tap.
			if (singleTapPending) {
				singleTapPending = false;
				consumed = listener.onSingleTap(event);
			}

			return consumed;
		}

		/** Notifies only when we do not think we drag. */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,
				float vy) {
			boolean consumed = false;
			// flingEnabled was set by handleSingleTouch for the same up event.
			if (flingEnabled)
				consumed = listener.onFling(e1, e2, vx, vy);
			return consumed;
		}

		/**
		 * Notifies the listener of a long press while there is no
		 * multi-touch and the finger is still down.
		 */
		@Override
		public void onLongPress(MotionEvent e) {

			// touching is false after any up, so a long press timer firing late is ignored; a
			// running drag is ended before onLongPress.
			if (!multiTouch && touching) {
				finishDrag(e);
				longPressFired = true;
				listener.onLongPress(e);
			}
		}
	}
}
