package com.esri.core.internal.tasks.na;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.NetworkDescription;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Requests to one layer of a network analysis service: its description (which holds the layer's
 * default parameters) and its solve operation.
 */
public abstract class NetworkLayerTask<V> extends ServiceTask<V> {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters may be null when only the layer description is fetched.
	 */
	protected NetworkLayerTask(ActionInput params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public NetworkDescription fetchNetworkDescription() {
		JsonParser jp = null;
		try {
			jp = fetchDescription();
			return NetworkDescription.fromJson(jp);
		} finally {
			// Closed in finally so the parser is released also when parsing the description
			// throws.
			if (jp != null)
				jp.close();
		}
	}

	/**
	 * Sends the task's parameters to the layer's operation, e.g. "/solve".
	 */
	protected JsonParser requestOperation(String operation) {
		// The operation is appended to the layer URL, e.g. serviceURL + "/solveClosestFacility";
		// building the request needs non-null parameters.
		return HttpRequestHandler.getJsonWithOptions(serviceURL + operation, actionInput.generateRequestParams(),
				getServiceCredentials(), true);
	}

	protected JsonParser fetchDescription() {
		// The description request sends only f=json and none of the task's parameters, which is
		// why they may be null.
		Map<String, String> map = new HashMap<String, String>();
		map.put("f", "json");
		return HttpRequestHandler.getJsonWithCredentials(serviceURL, map, getServiceCredentials());
	}
}
