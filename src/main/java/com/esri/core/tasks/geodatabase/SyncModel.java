/*
 * Maps the two sync models to their wire strings: GEODATABASE is "perReplica" and LAYER is
 * "perLayer".
 */
package com.esri.core.tasks.geodatabase;

public enum SyncModel {
	GEODATABASE("perReplica"),
	LAYER("perLayer");

	private String _value;

	private SyncModel(String value) {
		_value = value;
	}

	public final String getValue() {
		return _value;
	}
	
	/**
	 * Matching is case-sensitive; any other text, or null, gives null.
	 */
	public static SyncModel fromString(String value) {
		SyncModel syncModel = null;
		if ("perReplica".equals(value)) {
			syncModel = GEODATABASE;
		} else if ("perLayer".equals(value)) {
			syncModel = LAYER;
		}
		return syncModel;
	}

	@Override
	public final String toString() {
		return _value;
	}	
}
