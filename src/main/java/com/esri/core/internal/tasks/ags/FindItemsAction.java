package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Searches the portal's items: GET "<sharing url>/search" with the input's query parameters.
 */
public class FindItemsAction extends ServiceTask<PortalQueryResultSet<PortalItem>> {
	private static final long serialVersionUID = 1L;

	public FindItemsAction(PortalActionInput portalInput, String url, UserCredentials credentials) {
		super(portalInput, url + "/search", credentials);
	}

	/**
	 * Reads "total", "nextStart" and the "results" array; the next query parameters are null when
	 * the server reports no further page (nextStart -1). Null when the response is not an object.
	 */
	@Override
	public PortalQueryResultSet<PortalItem> execute() throws JsonParseException {
		PortalActionInput input = (PortalActionInput) getActionInput();
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, input.generateRequestParams(),
				getServiceCredentials());
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return null;
		int total = 0;
		int nextStart = -1;
		List<PortalItem> items = new ArrayList<PortalItem>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (name.equals("total")) {
				total = parser.getIntValue();
			} else if (name.equals("nextStart")) {
				nextStart = parser.getIntValue();
			} else if (name.equals("results")) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					items.add(PortalItem.fromJson(parser, input.portal));
				}
			} else {
				parser.skipChildren();
			}
		}
		PortalQueryParams params = input.queryParams;
		PortalQueryParams next = params == null ? null : params.withNextStart(nextStart);
		return new PortalQueryResultSet<PortalItem>(params, next, total, items);
	}
}
