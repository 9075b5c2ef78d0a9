package com.esri.android.map.popup;

/**
 * The interface to define view elements as being able to be refreshed.
 */
public interface PopupRefreshable {

	/**
	 * Called by PopupScrollView when the page is built and on Popup.refresh.
	 */
	void refresh();
}
