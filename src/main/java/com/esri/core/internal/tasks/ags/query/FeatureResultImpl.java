/*
 * Wraps a list of parsed features as a FeatureResult and passes the display field, object id
 * field, fields and transfer-limit flag to the base class setters.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query result holding the features parsed from the response.
 */
public class FeatureResultImpl extends FeatureResult {

	private final List<? extends Object> features;

	public FeatureResultImpl(List<? extends Object> features, String displayFieldName, String objectIdFieldName,
			List<Field> fields, boolean exceededTransferLimit) {
		// A null list becomes an empty one, so featureCount returns 0 and iteration yields
		// nothing.
		this.features = features != null ? features : new ArrayList<Object>();
		setDisplayFieldName(displayFieldName);
		setObjectIdFieldName(objectIdFieldName);
		setFields(fields);
		setExceededTransferLimit(exceededTransferLimit);
	}

	/**
	 * Each call starts a new iteration over the features.
	 */
	@Override
	public Iterator<Object> iterator() {
		// Iterates over a copy, so removing through the iterator leaves the stored list unchanged.
		return new ArrayList<Object>(features).iterator();
	}

	@Override
	public long featureCount() {
		return features.size();
	}
}
