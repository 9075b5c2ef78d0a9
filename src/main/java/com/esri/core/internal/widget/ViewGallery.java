/*
 * A ViewAnimator that routes every touch event through a GestureDetector and turns horizontal
 * flings and scrolls into switches to the next or previous child, each with a sliding animation.
 * Long-press, show-press, single-tap and double-tap events go to optional listeners installed by
 * the setters; when a listener is null, the gesture does nothing or returns false. Every switch
 * made through showNext or showPrevious, and every call to notifyViewChanged, invokes the
 * view-change listener. A new switch starts only once both current animations have ended, so rapid
 * swipes do not stack transitions.
 */
package com.esri.core.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class ViewGallery extends ViewAnimator {

	protected GestureDetector gestureDetector;

	/**
	 * Length in milliseconds of each of the four slide animations built below.
	 */
	private static final long animationDuration = 250;
	OnEventListener onLongPressListener;
	OnEventListener onShowPressListener;
	OnEventListener onDoubleTapListener;
	OnEventListener onSingleTapListener;
	private OnViewChangeListener viewChangeListener;

	public interface OnEventListener {
		boolean execute(MotionEvent e);
	}
	
	public interface OnViewChangeListener {
		boolean execute();
	}

	public void setOnLongPressListener(OnEventListener listener) {
		onLongPressListener = listener;
	}

	public void setOnShowPressListener(OnEventListener listener) {
		onShowPressListener = listener;
	}

	public void setOnSingleTapListener(OnEventListener listener) {
		onSingleTapListener = listener;
	}

	public void setOnDoubleTapListener(OnEventListener listener) {
		onDoubleTapListener = listener;
	}
	
	public void setOnViewChangeListener(OnViewChangeListener listener) {
		viewChangeListener = listener;
	}

	public ViewGallery(Context context) {
		super(context);
		// Both constructors create the detector, because onTouchEvent dereferences it for every
		// event.
		gestureDetector = new GestureDetector(new MyGestureDetector());
	}

	public ViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(new MyGestureDetector());
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
	    public void onLongPress(MotionEvent e) {
			if (onLongPressListener != null)
				onLongPressListener.execute(e);
	    }

		@Override
	    public void onShowPress(MotionEvent e) {
			if (onShowPressListener != null)
				onShowPressListener.execute(e);
	    }

	    public boolean onDoubleTap(MotionEvent e) {
			if (onDoubleTapListener != null)
				return onDoubleTapListener.execute(e);
			else
				return false;
	    }

	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	if (onSingleTapListener != null)
				return onSingleTapListener.execute(e);
	    	else
	    		return false;
	    }

	    /**
	     * Claiming ACTION_DOWN keeps the rest of the gesture coming to this view; without it the
	     * detector would never see the moves that make up a fling or scroll.
	     */
	    public boolean onDown(MotionEvent e) {
	        return true; // Accept default event of onDown.
	    }

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			// With fewer than two children there is nothing to switch to, so the fling is left
			// unconsumed.
			if (ViewGallery.this.getChildCount() < 2) {
				return false;
			}

			// The sign of start X minus end X picks the direction: a positive value shows the next
			// view, a negative one the previous.
			return handleSwipe(e1.getX() - e2.getX());

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			if (ViewGallery.this.getChildCount() < 2) {
				return false;
			}

			// distanceX is the movement since the previous scroll callback and is positive when
			// the finger moves left. Only steps larger than 10 pixels trigger a switch: a step of
			// 12 shows the next view, while a step of -4 is ignored.
			if (distanceX > 10 || distanceX < -10) {
				handleSwipe(distanceX);
			}

			// The scroll is consumed even when the step stays under the threshold.
			return true;
		}
		
		// Switches views only when no transition animation is still running.
		private boolean handleSwipe(float distanceX) {

			// Because && binds tighter than ||, the switch goes ahead when either animation is
			// unset or both have ended. The first swipe, made before any animation is set,
			// therefore always passes.
			if (ViewGallery.this.getInAnimation() == null
					|| ViewGallery.this.getOutAnimation() == null
					|| ViewGallery.this.getInAnimation().hasEnded()
					&& ViewGallery.this.getOutAnimation().hasEnded()) {

				// A positive distance slides the new view in from the right and the old one out to
				// the left; zero or a negative distance does the reverse.
				if (distanceX > 0) {
					ViewGallery.this.setInAnimation(createInFromRightAnimation());
					ViewGallery.this.setOutAnimation(createOutToLeftAnimation());
					ViewGallery.this.showNext();
				} else {
					ViewGallery.this.setInAnimation(createInFromLeftAnimation());
					ViewGallery.this.setOutAnimation(createOutToRightAnimation());
					ViewGallery.this.showPrevious();
				}
			}
			// Returns true even when the switch was skipped because an animation was still
			// running.
			return true;
		}
	}

	Animation createInFromRightAnimation() {
		// Offsets are fractions of the parent's width: X moves from 1.0, one full width to the
		// right, to 0.0, the resting place. Y stays at 0.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		inFromRight.setDuration(animationDuration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	Animation createOutToLeftAnimation() {
		// Moves the current view from 0 to -1 parent width, which takes it off the left edge.
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(animationDuration);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	Animation createInFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(animationDuration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	Animation createOutToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(animationDuration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result decides whether this view keeps receiving the gesture.
		return gestureDetector.onTouchEvent(event);
	}

	public void showNext() {
		// The listener runs after the superclass has switched views, so it sees the newly
		// displayed child.
		super.showNext();
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}

	public void showPrevious() {
		super.showPrevious();
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}
	
	/**
	 * Lets callers fire the view-change listener after changing the shown child by other means,
	 * such as setDisplayedChild.
	 */
	public void notifyViewChanged() {
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}


}
