package com.esri.core.internal.tasks.na;

import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ClosestFacilityResult;

import org.codehaus.jackson.JsonParser;

/**
 * Requests to a closest facility layer of a network analysis service: its description, which
 * holds the default parameters, and the solve.
 */
public class ClosestFacilityServerTask extends NetworkLayerTask<ClosestFacilityResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters may be null when only the layer description is fetched.
	 */
	public ClosestFacilityServerTask(ClosestFacilityServerParameters params, String url,
			UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * Finds the closest facilities with the task's parameters.
	 */
	@Override
	public ClosestFacilityResult execute() {
		JsonParser jp = null;
		try {
			// The request is built from the constructor's parameters, so solving needs them even
			// though fetching defaults does not.
			jp = requestOperation("/solveClosestFacility");
			return ClosestFacilityResult.fromJson(jp);
		} finally {
			// jp stays null when the request itself throws, so only an opened parser is closed.
			if (jp != null)
				jp.close();
		}
	}

	/**
	 * The default parameters of the layer.
	 */
	public ClosestFacilityServerParameters fetchDefaultParameters() {
		JsonParser jp = null;
		try {
			jp = fetchDescription();
			return ClosestFacilityServerParameters.fromJson(jp);
		} finally {
			if (jp != null)
				jp.close();
		}
	}
}
