/*
 * Loads the portal's self description and parses it into a PortalInfo bound to the input's portal.
 * The constructor picks the endpoint from the portal's version flag before handing the URL to the
 * superclass. fetch then sends the input's parameters and the credentials to that URL.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalException;
import com.esri.core.portal.PortalInfo;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalInfoTask extends ServiceTask<PortalInfo> {
	private static final long serialVersionUID = 1L;

	public PortalInfoTask(PortalActionInput portalInput, String url, UserCredentials credentials) {
		this(portalInput, url, credentials, null);
	}

	public PortalInfoTask(PortalActionInput portalInput, String url, UserCredentials credentials,
			TaskListener<PortalInfo> listener) {
		// The URL is built before super runs, so portalInput and its portal must be non-null here.
		super(portalInput, buildSelfUrl(url, portalInput.portal.isPreVersion162()), credentials, listener);
	}
	
	private static final String buildSelfUrl(String url, boolean isPreVersion162) {
		// Example: base URL B gives B + "/accounts/self" when isPreVersion162 is true, and B +
		// "/portals/self" otherwise.
		return new StringBuilder().append(url).append(isPreVersion162 ? "/accounts/self" : "/portals/self").toString();
	}

	@Override
	public PortalInfo execute() throws PortalException, JsonParseException {
		return fetch();
	}
		
	public PortalInfo fetch() throws PortalException, JsonParseException {
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		// The portal is taken from the action input, the same object the constructor used to
		// choose the endpoint.
		return PortalInfo.fromJson(parser, ((PortalActionInput)getActionInput()).portal);
	}
}
