/*
 * Base for WMTS request inputs: holds the request name, a protocol version that defaults to 1.0.0
 * and optional caller-supplied parameters, and turns them into the common key-value map that
 * subclasses extend.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

public abstract class WMTSRequestInput extends ActionInput {

	private static final long serialVersionUID = 1L;

	protected String requestName;
	protected String version = "1.0.0";
	protected Map<String, String> extraParams;

	public WMTSRequestInput(String reqName) {
		requestName = reqName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setExtraParams(Map<String, String> params) {
		extraParams = params;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	public Map<String, String> generateRequestParams() {
		Map<String, String> params = null;
		if (extraParams != null) {
			// The extras are copied into a new map so the keys added below never modify the
			// caller's map; Service, Request and Version then override any extras with exactly
			// those names.
			params = new HashMap<String, String>(extraParams);
		} else {
			params = new HashMap<String, String>();
		}

		params.put("Service", "WMTS");
		params.put("Request", requestName);
		// A null or empty version leaves the Version key out, unless an extra parameter supplied
		// one.
		if (version != null && version.length() > 0) {
			params.put("Version", version);
		}
		return params;
	}
}
