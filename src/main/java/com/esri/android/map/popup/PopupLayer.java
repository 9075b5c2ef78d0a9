package com.esri.android.map.popup;

import com.esri.core.map.Feature;

/**
 * A layer that tells whether its features can be edited, deleted or have
 * their geometry updated through a {@link com.esri.android.map.popup.Popup Popup}.
 */
public interface PopupLayer {

	/**
	 * Check if a feature can have its attributes edited. 
	 * @param feature the {@link com.esri.core.map.Feature Feature} to check if
	 *                editing is supported
	 */
	public boolean isPopupEditable(Feature feature);

	/**
	 * Check if a feature can be deleted. 
	 * @param feature the {@link com.esri.core.map.Feature Feature} to check if
	 *                deletion is supported
	 */
	public boolean isPopupDeletable(Feature feature);

	/**
	 * Check if a feature can have its geometries edited. 
	 * @param feature the {@link com.esri.core.map.Feature Feature} to check if
	 *                editing is supported
	 */
	public boolean isPopupAllowGeometryUpdate(Feature feature);

}
