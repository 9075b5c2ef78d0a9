/*
 * Fetches the profile of the credentials' user from /community/users/{userName} under the base URL
 * and parses it into a PortalUser tied to the input's portal. fetch returns null without making a
 * request when there are no credentials or no user name.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalUserTask extends ServiceTask<PortalUser> {
	private static final long serialVersionUID = 1L;

	public PortalUserTask(PortalActionInput portalInput, String url, UserCredentials credentials) {
		this(portalInput, url, credentials, null);
	}

	public PortalUserTask(PortalActionInput portalInput, String url, UserCredentials credentials,
			TaskListener<PortalUser> listener) {
		// The URL is built here and dereferences credentials, so the constructor needs non-null
		// credentials.
		super(portalInput, buildUserUrl(url, credentials), credentials, listener);
	}
	
	private static final String buildUserUrl(String url, UserCredentials credentials) {
		// A null user name puts the text "null" into the path, but fetch then returns null before
		// any request is made.
		return url + "/community/users/" + credentials.getUserName();
	}

	@Override
	public PortalUser execute() throws JsonParseException {
		return fetch();
	}

	public PortalUser fetch() throws JsonParseException {
		// This guard is why a missing user name yields null instead of a request to the
		// placeholder path.
		if (credentials == null || credentials.getUserName() == null) {
			return null;
		} else {
			JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL,
					actionInput.generateRequestParams(), getServiceCredentials());
			return PortalUser.fromJson(parser, ((PortalActionInput)getActionInput()).portal);
		}
	}
}
