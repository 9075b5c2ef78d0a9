package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A container view displaying {@link com.esri.android.map.popup.Popup Popup} views 
 * in a pager that can be swiped. 
 */
public class PopupContainerView extends LinearLayout {

	PopupSwipeViewPager pager = null;

	PopupContainerView(Context context, PageChangeForwarder l) {
		super(context);

		// The pager gets weight 1.0 with WRAP_CONTENT height, so it fills the vertical space left
		// in the container.
		setBackgroundColor(Color.BLACK);
		setOrientation(LinearLayout.VERTICAL);
		pager = new PopupSwipeViewPager(context, l);
		addView(pager, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	}

	/**
	 * Enable swiping between Popups.
	 */
	public void enableSwipe() {
		pager.setSwipeEnabled(true);
	}

	/**
	 * Disable swiping between Popups.
	 */
	public void disableSwipe() {
		pager.setSwipeEnabled(false);
	}

	/**
	 * Make the {@link com.esri.android.map.popup.Popup Popup} at the index the current 
	 * displayed {@code Popup} of the view either with or without a smooth scroll transition.
	 * @param index the index to make visible
	 * @param smoothScroll true to scroll to the index smoothly, false for no scroll.
	 */
	public void setCurrentPopup(int index, boolean smoothScroll) {
		pager.setCurrentItem(index, smoothScroll);
	}

	/**
	 * Get the index of the currently displayed {@link com.esri.android.map.popup.Popup Popup}.
	 * @return the index of the currently displayed {@code Popup}
	 */
	public int getCurrentPopupIndex() {
		return pager.getCurrentItem();
	}

	/**
	 * Get the number of {@link com.esri.android.map.popup.Popup Popup} items in the view.
	 * @return the number of {@code Popup} items
	 */
	public int getPopupCount() {
		return pager.getAdapter().getCount();
	}

	/**
	 * Sets the listener notified when the displayed page changes.
	 * @param listener the listener to notify
	 */
	public void setOnPageChangelistener(ViewPager.OnPageChangeListener listener) {
		pager.setOnPageChangeListener(listener);
	}

	class PopupSwipeViewPager extends ViewPager {

		private boolean swipeEnabled = true;
		private PageChangeForwarder listener;

		public PopupSwipeViewPager(Context context, PageChangeForwarder l) {
			super(context);
			listener = l;
			// Goes to super because the override below only swaps the delegate; the forwarder
			// stays the pager's real listener.
			super.setOnPageChangeListener(l);
		}

		/** Allow owner to toggle on/off to control swipe. */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// While disabled, touch events are neither consumed nor intercepted, so child views
			// still get them.
			return (swipeEnabled ? super.onTouchEvent(ev) : false);
		}

		/** Allow owner to toggle on/off to control swipe. */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return (swipeEnabled ? super.onInterceptTouchEvent(ev) : false);
		}

		public void setSwipeEnabled(boolean s) {
			swipeEnabled = s;
		}

		@Override
		public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
			// Routes client listeners through the forwarder, so PopupContainer still records the
			// page index whatever the client sets.
			listener.setDelegate(l);
		}
	}

	/**
	 * Forwards page events to one optional delegate; a null delegate makes every call do nothing.
	 */
	abstract static class PageChangeForwarder implements ViewPager.OnPageChangeListener {

		ViewPager.OnPageChangeListener delegate;

		@Override
		public void onPageSelected(int position) {
			if (delegate != null) {
				delegate.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (delegate != null) {
				delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegate != null) {
				delegate.onPageScrollStateChanged(state);
			}
		}

		void setDelegate(ViewPager.OnPageChangeListener l) {
			this.delegate = l;
		}
	}

}
