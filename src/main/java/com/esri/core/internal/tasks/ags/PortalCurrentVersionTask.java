/*
 * Requests a portal resource as JSON and returns the text of its top-level currentVersion field.
 * fetch sends the input's request parameters with the service credentials and scans the response
 * object field by field until it finds that name.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalCurrentVersionTask extends ServiceTask<String> {
	private static final long serialVersionUID = 1L;

	public PortalCurrentVersionTask(PortalActionInput portalInput, String url, UserCredentials credentials) {
		super(portalInput, url, credentials);
	}

	public PortalCurrentVersionTask(PortalActionInput portalInput, String url, UserCredentials credentials,
			TaskListener<String> listener) {
		super(portalInput, url, credentials, listener);
	}

	@Override
	public String execute() {
		return fetch();
	}
	
	public String fetch() {
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		String version = null;
		// When the response is not an object, nothing is read and null is returned.
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			while ((parser.nextToken()) != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if (fieldname.equals("currentVersion")) {
					// getText returns the value's text form, so a numeric version comes back as a
					// string; the loop stops at the first match.
					version = parser.getText();
					break;
				}
			}
		}
		// Null when the field is absent or the response is not an object.
		return version;
	}
}
