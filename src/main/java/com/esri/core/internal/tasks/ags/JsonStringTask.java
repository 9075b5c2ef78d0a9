/*
 * Returns a layer or service response as a JSON string. fetchString requests JSON from the URL,
 * sending the DynamicLayerRequestParams' parameters when an input was given and no parameters
 * otherwise. It reads the whole response into a tree and serializes that tree back to text.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class JsonStringTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws IOException {
		return fetchString();
	}

	public JsonStringTask(DynamicLayerRequestParams dynamicLayerRequestParams,
			String layerServiceURL, UserCredentials credentials,
			TaskListener<String> taskListener) {

		super(dynamicLayerRequestParams, layerServiceURL, credentials,
				taskListener);
	}

	public JsonStringTask(String layerServiceURL, UserCredentials credentials) {
		super(null, layerServiceURL, credentials);
	}

	public JsonStringTask(
			DynamicLayerRequestParams dynamicLayerRequestParams,
			String layerServiceURL, UserCredentials credentials) {

		super(dynamicLayerRequestParams, layerServiceURL, credentials);
	}

	public String fetchString() throws IOException {

		// The two-argument constructor leaves actionInput null, and this check handles that case
		// by sending no parameters.
		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, (actionInput != null) ? actionInput
				.generateRequestParams() : null, getServiceCredentials());
		// The whole tree is read before the parser is closed, so the returned string holds the
		// complete response.
		String out = JsonGeneratorUtil.readTree(jp).toString();
		jp.close();
		return out;
	}
}
