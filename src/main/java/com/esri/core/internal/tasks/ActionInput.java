package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * <b> for internal use only </b> <br />
 * Requests pass data in this object
 */
public abstract class ActionInput implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * validate all user supplied parameters in this request
	 * 
	 * @return if all values are valid
	 */
	public abstract boolean validate();
	
	/**
	 * Generate server requests parameters hash map.
	 * 
	 * @return the parameter map for server request
	 */
	public abstract Map<String, String> generateRequestParams();
}
