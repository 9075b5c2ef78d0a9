package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A container for one or more {@link com.esri.android.map.popup.Popup Popup} 
 * instances and switching between them. The interface supports both the ability to 
 * dynamically change the set of {@link com.esri.android.map.popup.Popup Popup}'s 
 * displayed as well as allowing to {@link PopupContainerListener listen} for change events.
 * <br><br>
 * Use {@link #getPopupContainerView getPopupContainerView} to get the
 * {@link com.esri.android.map.popup.PopupContainerView PopupContainerView} to display.
 */
public class PopupContainer {
	ViewPager.OnPageChangeListener pageListener;
	private PopupPagerAdapter pagerAdapter;
	PopupContainerView containerView;
	private ArrayList<PopupContainerListener> listeners = new ArrayList<PopupContainerListener>();

	int currentIndex = 0;
	private Context context;

	/**
	 * The interface definition for notifications when actions occur on a
	 * {@link com.esri.android.map.popup.PopupContainer PopupContainer}.
	 */
	public interface PopupContainerListener {
		/**
		 * Invoked when a {@link com.esri.android.map.popup.Popup Popup} is added to 
		 * this container.
		 * @param added the {@link com.esri.android.map.popup.Popup Popup} that was added
		 */
		public void onPopupAdded(Popup added);

		/**
		 * Invoked when a {@link com.esri.android.map.popup.Popup Popup} is removed from 
		 * this container.
		 * @param removed the {@link com.esri.android.map.popup.Popup Popup} that was removed
		 */
		public void onPopupRemoved(Popup removed);

		/**
		 * Invoked when all {@link com.esri.android.map.popup.Popup Popup}'s are removed from 
		 * this container.
		 */
		public void onAllPopupsRemoved();

		/**
		 * Invoked when the currently selected {@link com.esri.android.map.popup.Popup Popup}
		 * for the container changes.
		 * @param previousIndex the index of the previous {@link com.esri.android.map.popup.Popup Popup}
		 * @param currentIndex  the index of the new {@link com.esri.android.map.popup.Popup Popup}
		 */
		public void onCurrentPopupChanged(int previousIndex, int currentIndex);
	}

	/**
	 * Backs the ViewPager; each page object is the popup's PopupScrollView, made on
	 * instantiateItem and released on destroyItem.
	 */
	private class PopupPagerAdapter extends PagerAdapter {
		private ArrayList<Popup> popups = new ArrayList<Popup>();
		private IdentityHashMap<Object, Popup> pages = new IdentityHashMap<Object, Popup>();

		public void addPopup2(Popup popup) {
			popups.add(popup);
		}

		public void removePopup2(Popup popup) {
			popups.remove(popup);
		}

		public Popup getPopup(int index) {
			// Returns null for an index past the end, such as currentIndex after popups were
			// removed; a negative index still throws.
			return index >= popups.size() ? null : popups.get(index);
		}

		public void clearPopups2() {
			popups.clear();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The popup that owned the page is looked up by its page object, not by position.
			Popup owner = pages.remove(object);
			if (owner != null) {
				owner.releaseScrollView();
			}
		}

		@Override
		public int getItemPosition(Object object) {
			Popup owner = pages.get(object);
			int index = owner == null ? -1 : popups.indexOf(owner);
			return index < 0 ? POSITION_NONE : index;
		}

		@Override
		public int getCount() {
			return popups.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PopupScrollView scrollView;
			if (position >= popups.size()) {
				// Returning null keeps the pager from receiving a view for a page with no popup.
				scrollView = null;
			} else {
				scrollView = popups.get(position).getScrollView();
				pages.put(scrollView, popups.get(position));
				container.addView(scrollView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
			}
			return scrollView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page belongs to a view only when it is that same scroll view instance.
			return (PopupScrollView) object == view;
		}
	}

	/**
	 * Create a container to manage multiple popups.
	 * @param mapView the MapView to use for the container
	 */
	public PopupContainer(MapView mapView) {
		context = mapView.getContext();
		PopupContainerView.PageChangeForwarder forwarder = new PopupContainerView.PageChangeForwarder() {
			@Override
			public void onPageSelected(final int position) {				
				// The index is saved before delegating, so a client listener reading
				// getCurrentPopupIndex sees the new page.
				int previousIndex = PopupContainer.this.currentIndex;
				PopupContainer.this.currentIndex = position;
				super.onPageSelected(position);
				for (PopupContainerListener listener : listeners) {
					listener.onCurrentPopupChanged(previousIndex, position);
				}
			}
		};

		// View for container
		containerView = new PopupContainerView(context, forwarder);	

		// Popup pager adapter to attach and detach Popups
		pagerAdapter = new PopupPagerAdapter();

		containerView.pager.setAdapter(pagerAdapter);
	}

	/**
	 * Get the {@link com.esri.android.map.popup.PopupContainerView PopupContainerView}
	 * for the container.
	 * @return {@code PopupContainerView}
	 */
	public PopupContainerView getPopupContainerView() {
		return containerView;
	}

	/**
	 * Add a {@link com.esri.android.map.popup.Popup Popup} to the container at the end 
	 * of all the current set of {@code Popup}'s. Listeners are notified of the 
	 * change on the UI thread. 
	 * @param popup the {@link com.esri.android.map.popup.Popup Popup} to add to the container.
	 */
	public void addPopup(final Popup popup) {
		// Only an Activity context can post to the UI thread; otherwise the popup is dropped
		// without notice.
		if (popup == null || !(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pagerAdapter.addPopup2(popup);

				if (!listeners.isEmpty()) {
					for (PopupContainerListener listener : listeners) {
						listener.onPopupAdded(popup);
					}
				}

				// Notified after listeners run, so listeners see the new popup in the count before
				// the pager redraws.
				pagerAdapter.notifyDataSetChanged();

				// Replaces any earlier internal listener, so a popup in two containers only
				// controls swiping in the last one.
				popup.setInternalPopupListener(new Popup.InternalPopupListener() {
					@Override
					public void onChangedEditMode(boolean editMode) {
						containerView.pager.setSwipeEnabled(!editMode);	// no swiping between popups while editing
					}
				});
			}
		});
	}

	/**
	 * Remove a {@link com.esri.android.map.popup.Popup Popup} from the container.
	 * Listeners are notified of the change on the UI thread. 
	 * @param popup the {@link com.esri.android.map.popup.Popup Popup} to remove from the container
	 */
	public void removePopup(final Popup popup) {
		if (popup == null || !(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removing a popup not in the container still notifies listeners.
				pagerAdapter.removePopup2(popup);
				if (!listeners.isEmpty()) {
					for (PopupContainerListener listener : listeners) {
						listener.onPopupRemoved(popup);
					}
				}
				pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Remove all {@link com.esri.android.map.popup.Popup Popup} from the container. Listeners 
	 * are notified of the change on the UI thread. 
	 */
	public void clearPopups() {
		if (!(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pagerAdapter.clearPopups2();
				if (!listeners.isEmpty()) {
					for (PopupContainerListener listener : listeners) {
						listener.onAllPopupsRemoved();
					}
				}
				pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The current {@link com.esri.android.map.popup.Popup Popup} that is displayed in the container.
	 * @return the current {@link com.esri.android.map.popup.Popup Popup}
	 */
	public Popup getCurrentPopup() {
		// Index may be stale after removals; getPopup returns null beyond the end.
		return pagerAdapter.getPopup(currentIndex);
	}

	/**
	 * Display the {@link com.esri.android.map.popup.Popup Popup} in the container at 
	 * the index with or without animation.
	 * @param index the index at which to display the {@link com.esri.android.map.popup.Popup Popup}
	 * @param smooth true to animate the transition to the {@link com.esri.android.map.popup.Popup Popup},
	 *        false to display without animation.
	 */
	public void setCurrentPopup(final int index, final boolean smooth) {
		if (!(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				containerView.setCurrentPopup(index, smooth);
			}
		});

	}

	/**
	 * Return the index of the {@link com.esri.android.map.popup.Popup Popup} currently 
	 * displayed in the container.
	 * @return the index of the current {@link com.esri.android.map.popup.Popup Popup}
	 */
	public int getCurrentPopupIndex() {
		return currentIndex;
	}

	/**
	 * Get the number of {@link com.esri.android.map.popup.Popup Popup} currently 
	 * in the container. 
	 * @return the number of {@link com.esri.android.map.popup.Popup Popup}
	 */
	public int getPopupCount() {
		// Changes are posted to the UI thread, so this count can lag behind calls just made from
		// another thread.
		return pagerAdapter.getCount();
	}

	/**
	 * Add a {@link PopupContainerListener PopupContainerListener}
	 * for the container.
	 * @param l the {@link PopupContainerListener PopupContainerListener} to add
	 */
	public void addPopupContainerListeners(PopupContainerListener l) {
		if (l != null) {
			// Duplicates are allowed and are notified once per registration.
			listeners.add(l);
		}
	}


	/**
	 * Remove a {@link PopupContainerListener PopupContainerListener}
	 * from the container.
	 * @param l the {@link PopupContainerListener PopupContainerListener} to remove
	 */
	public void removePopupContainerListeners(PopupContainerListener l) {
		listeners.remove(l);
	}

	/**
	 * Remove all {@link PopupContainerListener PopupContainerListener}
	 * from the container.
	 */
	public void removeAllPopContainerListeners() {
		listeners.clear();
	}
}
