package com.esri.android.map.popup;

import java.util.Map;

/**
 * Implement this interface in popup views that provide editable attribute
 * fields. {@link #isAttributesUpdated()} tells whether any editable field has
 * been modified, and {@link #getUpdatedAttributes()} returns the key-value
 * pairs of the updated content.
 */
public interface AttributeView {

	/***
	 * Returns whether any editable fields have been updated in the popup.
	 * 
	 * @return true or false depending on whether any editable fields have been
	 *         modified, respectively
	 */
	public boolean isAttributesUpdated();

	/***
	 * Returns a map with the names and values of the fields that have been
	 * updated.
	 * 
	 * @return Map with field names as keys and modified field values as map
	 *         values
	 */
	public Map<String, Object> getUpdatedAttributes();
}
