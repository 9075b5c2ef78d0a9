package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for WMS request parameters. It builds the key-value parameters every request carries.
 */
public abstract class WmsRequest extends ActionInput {

	private static final long serialVersionUID = 1L;

	protected String requestName;
	/**
	 * Null leaves VERSION out, so a GetCapabilities request gets the server's highest version.
	 */
	protected String version;

	public WmsRequest(String requestName) {
		this.requestName = requestName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// A HashMap, so parameter order is unspecified; subclasses add their own entries to this
		// map.
		Map<String, String> params = new HashMap<String, String>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", requestName);
		// An empty version is left out as well as null.
		if (version != null && version.length() > 0) {
			params.put("VERSION", version);
		}
		return params;
	}
}
