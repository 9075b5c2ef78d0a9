package com.esri.core.internal.tasks.f;

import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeatureResultList extends FeatureResult {
	private ArrayList<Map<String, Object>> features = null;

	

	/**
	 * Construct a feature set from a list of raw objects.
	 * 
	 * @param attrs key-value pairs of attributes
	 * @param fields list of fields
	 * @param exceededTransferLimit if the transfer limit was exceeded
	 */
	public FeatureResultList(ArrayList<Map<String, Object>> attrs, ArrayList<Field> fields, boolean exceededTransferLimit) {
		// The list is held as passed, not copied, so later changes by the caller show in iteration
		// and in featureCount.
		this.features = attrs;
		setFields(fields);
		setExceededTransferLimit(exceededTransferLimit);

	}

	@Override
	public Iterator<Object> iterator() {
		// Each call starts a fresh iterator at position zero over the same list.
		return new FeatureIterator(features);
	}

	@Override
	public long featureCount() {
		// Counts attribute maps only, so a feature that had no "attributes" member is not counted.
		return features.size();
	}

	void updateFields(List<Field> fields) {
		setFields(fields);

	}
}
