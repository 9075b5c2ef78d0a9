package com.esri.android.map.popup;

/**
 * Elements in view that transition between read and edit modes.
 */
public interface PopupEditable {

	/**
	 * Sets the current mode of the view object.
	 * @param editMode true if the {@link com.esri.android.map.popup.PopupEditable PopupEditable} 
	 * 	should be put into edit mode, false for normal mode.
	 */
	void setEditMode(boolean editMode);

}
