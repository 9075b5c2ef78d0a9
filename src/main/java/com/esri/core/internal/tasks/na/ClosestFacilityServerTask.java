package com.esri.core.internal.tasks.na;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ClosestFacilityResult;
import com.esri.core.tasks.na.NetworkDescription;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Requests to a closest facility layer of a network analysis service: its description, which
 * holds the default parameters, and the solve.
 */
public class ClosestFacilityServerTask extends ServiceTask<ClosestFacilityResult> {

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
			jp = HttpRequestHandler.getJsonWithOptions(serviceURL + "/solveClosestFacility",
					actionInput.generateRequestParams(), getServiceCredentials(), true);
			return ClosestFacilityResult.fromJson(jp);
		} finally {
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

	public NetworkDescription fetchNetworkDescription() {
		JsonParser jp = null;
		try {
			jp = fetchDescription();
			return NetworkDescription.fromJson(jp);
		} finally {
			if (jp != null)
				jp.close();
		}
	}

	private JsonParser fetchDescription() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("f", "json");
		return HttpRequestHandler.getJsonWithCredentials(serviceURL, map, getServiceCredentials());
	}
}
