/*
 * Fetches the items related to one portal item from /content/items/{itemId}/relatedItems under the
 * base URL. It returns them as PortalItem objects tied to the input's portal. fetch reads the
 * top-level response object, parses each element of relatedItems, and skips total and every other
 * field.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalRelatedItemsTask extends ServiceTask<List<PortalItem>> {
	private static final long serialVersionUID = 1L;

	public PortalRelatedItemsTask(PortalActionInput actionInput, String serviceURL, String itemId,
			UserCredentials credentials) {
		this(actionInput, serviceURL, itemId, credentials, null);
	}

	public PortalRelatedItemsTask(PortalActionInput actionInput, String serviceURL, String itemId,
			UserCredentials credentials, TaskListener<List<PortalItem>> listener) {
		super(actionInput, serviceURL + "/content/items/" + itemId + "/relatedItems", credentials, listener);
	}

	@Override
	public List<PortalItem> execute() throws JsonParseException {
		return fetch();
	}

	public List<PortalItem> fetch() throws JsonParseException {
		// Created before the request, so a non-object response or a missing relatedItems field
		// gives an empty list rather than null.
		List<PortalItem> items = new ArrayList<PortalItem>();
		// Read once and passed to every parsed item.
		Portal portal = ((PortalActionInput)getActionInput()).portal;
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			while ((parser.nextToken()) != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if (fieldname.equals("total")) {
					// The total count is not used; the list size comes from the array itself.
					parser.skipChildren();
					continue;
				} else if (fieldname.equals("relatedItems")) {
					// Parses one element per pass until the closing bracket of the array.
					while ((parser.nextToken()) != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(parser, portal));
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		return items;
	}
}
