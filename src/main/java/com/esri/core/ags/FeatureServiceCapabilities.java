/*
 * Adds an uploads flag to the parent's capability parsing, set when the capabilities text contains
 * "uploads" in any letter case.
 */
package com.esri.core.ags;

/**
 * Represents the capabilities of a feature service.
 */
public class FeatureServiceCapabilities extends LayerServiceCapabilities {

	private boolean supportsUploads;

	public FeatureServiceCapabilities(String originalString) {
		super(originalString);
		// Null or empty text leaves the flag false.
		if (originalString != null && originalString.length() >0 ){
			String toLower = originalString.toLowerCase();
			if (toLower.contains("uploads")){
				supportsUploads = true;
			}
		}
	}
	
	public boolean isUploadsSupported(){
		return supportsUploads;
	}
}
