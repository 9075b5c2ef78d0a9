/*
 * Maps sync directions to and from the lowercase strings used in JSON and in request parameters.
 */
package com.esri.core.tasks.geodatabase;

public enum SyncDirection {
	DOWNLOAD("download"),
	UPLOAD("upload"),
	BIDIRECTIONAL("bidirectional"),
	NONE("none");

	private String _value;

	private SyncDirection(String value) {
		_value = value;
	}

	public final String getValue() {
		return _value;
	}
	
	/**
	 * Returns null for null or unrecognized text, since each comparison calls equals on the
	 * literal; matching is case-sensitive.
	 */
	public static SyncDirection fromString(String value) {
		SyncDirection syncDirection = null;
		if ("download".equals(value)) {
			syncDirection = DOWNLOAD;
		} else if ("upload".equals(value)) {
			syncDirection = UPLOAD;
		} else if ("bidirectional".equals(value)) {
			syncDirection = BIDIRECTIONAL;
		} else if ("none".equals(value)) {
			syncDirection = NONE;
		}
		return syncDirection;
	}

	@Override
	public final String toString() {
		return _value;
	}	
}
