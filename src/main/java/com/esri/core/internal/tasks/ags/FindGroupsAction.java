/*
 * Searches portal groups by appending "/community/groups" to the given url. The inherited execute
 * sends the query and reads paging, and calls readResult once for each "results" entry, binding
 * each group to the input's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalGroup;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Searches the portal's groups: GET "<sharing url>/community/groups" with the input's query
 * parameters.
 */
public class FindGroupsAction extends PortalQueryAction<PortalGroup> {
	private static final long serialVersionUID = 1L;

	public FindGroupsAction(PortalActionInput portalInput, String url, UserCredentials credentials) {
		super(portalInput, url + "/community/groups", credentials);
	}

	@Override
	protected PortalGroup readResult(JsonParser parser, Portal portal) throws JsonParseException {
		return PortalGroup.fromJson(parser, portal);
	}
}
