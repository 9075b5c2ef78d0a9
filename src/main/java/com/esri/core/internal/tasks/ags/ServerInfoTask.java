/*
 * Sends a credentialed GET to the URL exactly as given, with no request parameters, and hands the
 * JSON parser straight to PortalInfo2.fromJson, which builds the result.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.PortalInfo2;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;

/**
 * Fetches a server's "rest/info" (owning system, token service); the URL is used as given.
 */
public class ServerInfoTask extends ServiceTask<PortalInfo2> {
	private static final long serialVersionUID = 1L;

	public ServerInfoTask(String url, UserCredentials credentials) {
		// There is no action input, which is why execute passes null request parameters.
		super(null, url, credentials);
	}

	@Override
	public PortalInfo2 execute() throws JsonParseException {
		return PortalInfo2.fromJson(HttpRequestHandler.getJsonWithCredentials(serviceURL, null,
				getServiceCredentials()));
	}
}
