package com.esri.core.tasks.na;

/**
 * Serve as the base class for inputs of type features.
 */

public interface NAFeatures {

	/**
	 * @return json string representation for the inputs.
	 */
	public String toJson();
}
