package com.esri.core.internal.tasks.na;

import com.esri.core.internal.tasks.routing.RouteParameters;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.RouteResult;

import org.codehaus.jackson.JsonParser;

/**
 * Requests to a route layer of a network analysis service: its description, which holds the
 * default route parameters, and the solve.
 */
public class OnlineTaskRequest extends NetworkLayerTask<RouteResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters may be null when only the layer description is fetched.
	 */
	public OnlineTaskRequest(RouteParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public RouteResult execute() {
		// execute and solve make the same request, so running the task and calling solve directly
		// give the same result.
		return solve();
	}

	/**
	 * Solves the route with the request's parameters.
	 */
	public RouteResult solve() {
		JsonParser jp = null;
		try {
			jp = requestOperation("/solve");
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
			// Parses the layer description, not the parameters this request was built with.
			return RouteParameters.fromJson(jp);
		} finally {
			if (jp != null)
				jp.close();
		}
	}
}
