/*
 * An ActionInput whose validate accepts every instance and whose generateRequestParams returns
 * null, so it supplies no request parameters of its own.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ActionInput;

import java.util.Map;

class GPBasicTaskParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		return null;
	}
}
