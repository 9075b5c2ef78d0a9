/*
 * Fetches a layer's service description. fetchLayerServiceInfo requests JSON from the layer URL
 * and parses a LayerServiceInfo from it, then closes the parser and records on the result the URL
 * it came from. Only the third constructor supplies DynamicLayerRequestParams; the other two pass
 * a null input, so no parameters are sent.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

public class LayerServiceInfoTask extends ServiceTask<LayerServiceInfo> {

	private static final long serialVersionUID = 1L;

	@Override
	public LayerServiceInfo execute() throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		return fetchLayerServiceInfo();
	}

	public LayerServiceInfoTask(String layerServiceURL,
			UserCredentials credentials,
			TaskListener<LayerServiceInfo> taskListener) {
		super(null, layerServiceURL, credentials, taskListener);
	}

	public LayerServiceInfoTask(String layerServiceURL,
			UserCredentials credentials) {
		super(null, layerServiceURL, credentials);
	}

	/**
	 * With this constructor the request carries f=json, plus the layer JSON and the
	 * advanced-symbols flag when those are set on the params.
	 */
	public LayerServiceInfoTask(DynamicLayerRequestParams dynamicLayerRequestParams, String layerServiceURL,
			UserCredentials credentials) {
		super(dynamicLayerRequestParams, layerServiceURL, credentials);
	}

    public LayerServiceInfo fetchLayerServiceInfo() throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, (actionInput != null) ? actionInput.generateRequestParams() : null, getServiceCredentials());
        LayerServiceInfo out = LayerServiceInfo.fromJson(jp);
        jp.close();

        // fromJson receives only the parser, so the source URL has to be set on the result
        // afterwards.
        out.setURL(serviceURL);

        return out;
    }

}
