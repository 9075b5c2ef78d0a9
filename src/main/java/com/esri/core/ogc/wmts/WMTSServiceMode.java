package com.esri.core.ogc.wmts;

/**
 * Enum for all the supported WMTS service modes.
 */
public enum WMTSServiceMode {
	/**
	 * Resource URL templates
	 */
	REST,
	/**
	 * Key-value-pair requests
	 */
	KVP
}
