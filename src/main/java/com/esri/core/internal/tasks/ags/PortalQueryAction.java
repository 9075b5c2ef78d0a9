package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A portal search (items or groups): GET the url with the input's query parameters; each entry of
 * the response's "results" array is read by {@link #readResult}.
 */
public abstract class PortalQueryAction<T> extends ServiceTask<PortalQueryResultSet<T>> {
	private static final long serialVersionUID = 1L;

	protected PortalQueryAction(PortalActionInput portalInput, String url, UserCredentials credentials) {
		super(portalInput, url, credentials);
	}

	/** Reads one entry of the "results" array. */
	protected abstract T readResult(JsonParser parser, Portal portal) throws JsonParseException;

	/**
	 * Reads "total", "nextStart" and the "results" array; the next query parameters are null when
	 * the server reports no further page (nextStart -1). Null when the response is not an object.
	 */
	@Override
	public PortalQueryResultSet<T> execute() throws JsonParseException {
		PortalActionInput input = (PortalActionInput) getActionInput();
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, input.generateRequestParams(),
				getServiceCredentials());
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return null;
		int total = 0;
		// Stays -1 when the response has no "nextStart".
		int nextStart = -1;
		List<T> results = new ArrayList<T>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// Inside an object every token here is a field value, so name is non-null.
			if (name.equals("total")) {
				total = parser.getIntValue();
			} else if (name.equals("nextStart")) {
				nextStart = parser.getIntValue();
			} else if (name.equals("results")) {
				// "results" is expected to be an array. Its loop runs until END_ARRAY.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Each entry is bound to the portal of this input.
					results.add(readResult(parser, input.portal));
				}
			} else {
				parser.skipChildren();
			}
		}
		PortalQueryParams params = input.queryParams;
		// Without query parameters there is never a next page, whatever nextStart says.
		PortalQueryParams next = params == null ? null : params.withNextStart(nextStart);
		// The result keeps the original parameters next to those for the following page.
		return new PortalQueryResultSet<T>(params, next, total, results);
	}
}
