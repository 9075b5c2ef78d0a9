/*
 * Retrieves a feature service's description. execute calls fetchFeatureServiceInfo, which requests
 * JSON from the service URL with the task's credentials and no parameters, then builds a
 * FeatureServiceInfo from the parser and that URL. Both constructors pass a null action input, so
 * no request parameters are ever generated.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

public class FeatureServiceInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		return fetchFeatureServiceInfo();
	}

	public FeatureServiceInfoTask(String tableServiceURL,
			UserCredentials credentials,
			TaskListener<FeatureServiceInfo> listener) {
		// The URL is the request address as given; nothing is appended to it.
		super(null, tableServiceURL, credentials, listener);
	}

	public FeatureServiceInfoTask(String tableServiceURL,
			UserCredentials credentials) {
		super(null, tableServiceURL, credentials);
	}

    public FeatureServiceInfo fetchFeatureServiceInfo() throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, null, getServiceCredentials());
        return FeatureServiceInfo.fromJson(jp, serviceURL);
    }

}
