package com.esri.android.map.popup;

/**
 * The interface to define elements as responding to validation requests
 * to be conducted on the {@link #isValid() "isValid"} method. See
 * {@link com.esri.android.map.popup.Popup.PopupListener#onPopupValidityChanged
 * PopupListener.onPopupValidityChanged} for events indicating that the
 * validity state of the {@link com.esri.android.map.popup.Popup Popup}
 * has changed.
 */
public interface PopupValid {

	/**
	 * Checks if the Popup element is valid based on validation rules
	 * assigned to the view element.
	 * 
	 * @return true if the element is valid, false otherwise.
	 */
	boolean isValid();
}
