/*
 * Fetches a map service's description. execute calls fetchMapServiceInfo, which requests JSON from
 * the service URL with the task's credentials and no parameters, then builds a MapServiceInfo from
 * the parser and that URL.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

public class MapServiceInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		return fetchMapServiceInfo();
	}

	/**
	 * Both constructors pass a null action input; a listener, when given, is handed to
	 * ServiceTask.
	 */
	public MapServiceInfoTask(String serviceURL, UserCredentials credentials,
			TaskListener<MapServiceInfo> listener) {
		super(null, serviceURL, credentials, listener);
	}

	public MapServiceInfoTask(String serviceURL, UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

    public MapServiceInfo fetchMapServiceInfo() throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, null, getServiceCredentials());
        // Unlike the layer task, this task passes the URL into fromJson instead of setting it on
        // the result afterwards.
        return MapServiceInfo.fromJson(jp, serviceURL);
    }

}
