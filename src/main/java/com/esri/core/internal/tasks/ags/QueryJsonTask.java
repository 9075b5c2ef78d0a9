/*
 * Runs a query and returns the response as a JSON string. fetchJson sends the QueryInput's
 * parameters to the service URL plus /query, or plus /dynamicLayer/query for a dynamic layer. It
 * reads the response into a tree with a new ObjectMapper and serializes that tree.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class QueryJsonTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws IOException {
		return fetchJson();
	}

	public QueryJsonTask(QueryInput queryInput, String url,
			UserCredentials credentials) {
		super(queryInput, url, credentials);
	}

	public String fetchJson() throws IOException {
		JsonParser jsonParser = null;
		try {
			QueryInput queryInput = (QueryInput) actionInput;

			jsonParser = HttpRequestHandler.getJsonWithCredentials(serviceURL + (queryInput.isDynamicLayer() ? "/dynamicLayer" : "") + "/query",
					actionInput.generateRequestParams(),
					getServiceCredentials());

			ObjectMapper om = new ObjectMapper();

			return om.readTree(jsonParser).toString();
		} finally {
			if (jsonParser != null) {
				jsonParser.close();
			}
		}

	}

}
