package com.esri.android.map.event;

import com.esri.core.geometry.Geometry;

import java.util.Map;

/**Callback for Popup editing functionality
 * 
 *
 */
public interface PopupEditingListener {
	
	/**
	 * Called when a popup starts to edit.
	 */
	void onStartEditing();
	
	/**
	 * Called when popup cancels editing.
	 */
	void onCancel();
	
	/**
	 * Called when a popup has changed and the user wants to apply changes.
	 * 
	 * @param attributes the current attributes in the form of a {@link Map}.
	 */
	void onSave(Map<String, Object> attributes);
	
	/**
	 * Called when user edits the geometry of a popup.
	 * 
	 * @param geometry The geometry of the popup
	 */
	void onGeometryEditing(Geometry geometry);
	
	/**
	 * Called when the user wants to edit attachment.
	 */
	void onAddAttachment();
	
	/**
	 * Called when user asks for delete of a popup.
	 * 
	 *@return true if the popup should be removed.
	 */
	boolean onDelete();
}
