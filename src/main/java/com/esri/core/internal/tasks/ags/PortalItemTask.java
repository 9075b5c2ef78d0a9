/*
 * Fetches the JSON description of one portal item from /content/items/{itemId} under the base URL
 * and parses it into a PortalItem tied to the input's portal. execute and fetch make the same
 * request, and all parsing is left to PortalItem.fromJson.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalItemTask extends ServiceTask<PortalItem> {
	private static final long serialVersionUID = 1L;

	public PortalItemTask(PortalActionInput portalInput, String url, String itemId, UserCredentials credentials) {
		this(portalInput, url, itemId, credentials, null);
	}

	public PortalItemTask(PortalActionInput portalInput, String url, String itemId, UserCredentials credentials,
			TaskListener<PortalItem> listener) {
		super(portalInput, buildItemUrl(url, itemId), credentials, listener);
	}
	
	private static final String buildItemUrl(String url, String itemId) {
		// Example: base B and item id "abc" give B + "/content/items/abc".
		return url + "/content/items/" + itemId;
	}

	@Override
	public PortalItem execute() throws JsonParseException {
		return fetch();
	}

	public PortalItem fetch() throws JsonParseException {
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		// The portal comes from the action input, so that input must be a PortalActionInput whose
		// portal is set.
		return PortalItem.fromJson(parser, ((PortalActionInput)getActionInput()).portal);
	}
}
