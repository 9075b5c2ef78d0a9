/*
 * Searches portal items by appending "/search" to the given url. The inherited execute sends the
 * query and reads paging, and each "results" entry is read as a PortalItem bound to the input's
 * portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Searches the portal's items: GET "<sharing url>/search" with the input's query parameters.
 */
public class FindItemsAction extends PortalQueryAction<PortalItem> {
	private static final long serialVersionUID = 1L;

	public FindItemsAction(PortalActionInput portalInput, String url, UserCredentials credentials) {
		super(portalInput, url + "/search", credentials);
	}

	@Override
	protected PortalItem readResult(JsonParser parser, Portal portal) throws JsonParseException {
		return PortalItem.fromJson(parser, portal);
	}
}
