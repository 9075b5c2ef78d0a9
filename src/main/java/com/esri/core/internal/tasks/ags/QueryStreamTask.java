/*
 * Runs a query and returns the raw response stream rather than parsed data. fetchStream takes the
 * QueryInput's parameters, forces f=json and jsonStream=true, and opens a stream to /query, or to
 * /dynamicLayer/query for a dynamic layer.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class QueryStreamTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() {
		return fetchStream();
	}

	public QueryStreamTask(QueryInput queryInput, String url,
			UserCredentials credentials) {
		super(queryInput, url, credentials);
	}

	public InputStream fetchStream() {

		QueryInput queryInput = (QueryInput) actionInput;

		Map<String, String> m = actionInput.generateRequestParams();
		// These puts override any f or jsonStream value the input produced, which requires that
		// generateRequestParams returns a mutable map.
		m.put("f", "json");
		m.put("jsonStream", "true");

		InputStream is = ResourceFetcher.openStream2(serviceURL +(queryInput.isDynamicLayer() ? "/dynamicLayer" : "") + "/query",m,
				getServiceCredentials());

		return is;
	}

}
