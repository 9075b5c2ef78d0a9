/*
 * Fetches an image service's description. execute calls fetchJsonValue, which requests JSON from
 * the URL with the task's credentials and no parameters and converts the response with
 * ImageServiceInfo.fromJson, passing the URL as well. Both constructors pass a null action input.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Typing the class on ImageServiceInfo lets execute return that type directly instead of Object.
 */
public class JsonValueTask extends ServiceTask<ImageServiceInfo> {

	private static final long serialVersionUID = 1L;

	@Override
	public ImageServiceInfo execute() throws JsonParseException {
		return fetchJsonValue();
	}

	public JsonValueTask(String tableServiceURL,
			UserCredentials credentials,
			TaskListener<ImageServiceInfo> listener) {
		super(null, tableServiceURL, credentials, listener);
	}

	public JsonValueTask(String tableServiceURL,
			UserCredentials credentials) {
		super(null, tableServiceURL, credentials);
	}

    public ImageServiceInfo fetchJsonValue() throws JsonParseException {

        JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, null, getServiceCredentials());
        return ImageServiceInfo.fromJson(jp, serviceURL);
    }

}
