/*
 * Walks a list of attribute maps in order. next and nextFeature both return the current map and
 * advance a shared counter. hasNext compares that counter with the list size, and remove is not
 * supported.
 */
package com.esri.core.internal.tasks.f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterator over feature attribute maps parsed from json.
 */
class FeatureIterator implements Iterator<Object> {
	private ArrayList<Map<String, Object>> features = null;
	/**
	 * Index of the next map to return. It starts at 0 and only grows.
	 */
	AtomicInteger position = new AtomicInteger(0);

	@Override
	public Object next() {
		return nextFeature();
	}

	
	public FeatureIterator(ArrayList<Map<String, Object>> features) {
		if (features == null) {
			throw new RuntimeException("features cannot be null");
		}
		this.features = features;

	}
	
	public int size(){
		return features.size();
	}

	@Override
	public boolean hasNext() {
		return position.get() < size();
	}

	public Map<String, Object> nextFeature() {
		Map<String, Object> feature = null;
		try {
			
			// Past the end, get throws, the stack trace is printed, position stays where it was
			// and null is returned.
			feature = features.get(position.get());
			position.incrementAndGet();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feature;
	}



	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}


}
