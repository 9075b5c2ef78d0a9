/*
 * Reads and writes the popup background color as an int color value.
 */
package com.esri.android.map.popup;

public interface PopupStyle {

	int getPopupBackgroundColor();

	void setPopupBackgroundColor(int color);

}
