/*
 * Parameters for a WMTS GetCapabilities request: an optional UpdateSequence and whether the
 * service is addressed in KVP or REST style, which WMTSCapabilitiesTask reads to decide whether
 * query parameters are sent at all.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.Map;

public class WMTSGetCapabilitiesInput extends WMTSRequestInput {

	private static final long serialVersionUID = 1L;

	private String updateSequence;

	// Default value.
	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;

	public WMTSGetCapabilitiesInput() {
		super("GetCapabilities");
	}

	public void setUpdateSequence(String updateSequence) {
		this.updateSequence = updateSequence;
	}

	public String getUpdateSequence() {
		return updateSequence;
	}

	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	@Override
	public boolean validate() {
		// Every field is optional, so validation always passes and the task's validate check never
		// rejects this input.
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = super.generateRequestParams();
		// UpdateSequence is added only when non-empty, on top of the Service, Request and Version
		// keys from the base class.
		if (updateSequence != null && updateSequence.length() > 0) {
			params.put("UpdateSequence", updateSequence);
		}
		return params;
	}
}
