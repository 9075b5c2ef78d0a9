package com.esri.core.internal.tasks.na;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.routing.RouteParameters;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.NetworkDescription;
import com.esri.core.tasks.na.RouteResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Requests to a route layer of a network analysis service: its description, which holds the
 * default route parameters, and the solve.
 */
public class OnlineTaskRequest extends ServiceTask<RouteResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters may be null when only the layer description is fetched.
	 */
	public OnlineTaskRequest(RouteParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public RouteResult execute() {
		return solve();
	}

	/**
	 * Solves the route with the request's parameters.
	 */
	public RouteResult solve() {
		JsonParser jp = null;
		try {
			jp = HttpRequestHandler.getJsonWithOptions(serviceURL + "/solve", actionInput.generateRequestParams(),
					getServiceCredentials(), true);
			return RouteResult.fromJson(jp);
		} finally {
			if (jp != null)
				jp.close();
		}
	}

	/**
	 * The default route parameters of the layer.
	 */
	public RouteParameters getParameters() {
		JsonParser jp = null;
		try {
			jp = fetchDescription();
			return RouteParameters.fromJson(jp);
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
