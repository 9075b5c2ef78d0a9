package com.esri.core.internal.tasks.wms;

import java.util.Map;

/**
 * The parameters that are used for executing {@link GetCapabilitiesTask}
 */
public class GetCapabilitiesParams extends WmsRequest {

	private static final long serialVersionUID = 1L;

	private String updateSequence;

	public GetCapabilitiesParams() {
		super("GetCapabilities");
	}

	/**
	 * Sets the update sequence, sent as the UPDATESEQUENCE request parameter.
	 * @param updateSequence
	 */
	public void setUpdateSequence(String updateSequence) {
		this.updateSequence = updateSequence;
	}

	/**
	 * Gets the update sequence
	 * @return update sequence
	 */
	public String getUpdateSequence() {
		return updateSequence;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = super.generateRequestParams();
		// A null or empty value leaves the parameter out of the request.
		if (updateSequence != null && updateSequence.length() > 0) {
			params.put("UPDATESEQUENCE", updateSequence);
		}
		return params;
	}

	/**
	 * Validates the parameters. GetCapabilitiesParams are always valid.
	 * @return true.
	 */
	@Override
	public boolean validate() {
		// There are no required fields, so GetCapabilitiesTask's validate check never rejects
		// these params.
		return true;
	}
}
