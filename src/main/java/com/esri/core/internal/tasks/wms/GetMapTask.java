package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * This task is used to get a map image from a WMS service.
 */
public class GetMapTask extends ServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;
	private String baseUrl = null;
	private Map<String, String> extraParams = null;

	/**
	 * Executes the WMS task and returns the map image.
	 * @return the map image as a byte array.
	 */
	@Override
	public byte[] execute() {
		return fetchMap();
	}

	/**
	 * The GetMapTask Constructor
	 * @param params the GetMapParams.
	 * @param url a String that identifies the url of the WMS service.
	 * @param userCredentials the credentials used to authenticate if necessary against the WMS service.
	 * If not required, leave it null.
	 * @param listener an optional listener to report task completion.
	 */
	public GetMapTask(GetMapParams params, String url, UserCredentials userCredentials,
			TaskListener<byte[]> listener) {
		super(params, url, userCredentials, listener);
		if (params == null){
			throw new EsriServiceException(
					"The WMS get map task requires input parameters");
		}
		if (!params.validate()){
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. The parameter might be version number, layer names, " +
					"spatial reference, bounds, width or height. ");
		}
	}

	/**
	 * The GetMapTask Constructor
	 * @param params the GetMapParams.
	 * @param url a String that identifies the url of the WMS service.
	 * @param userCredentials the credentials used to authenticate if necessary against the WMS service.
	 * If not required, leave it null.
	 */
	public GetMapTask(GetMapParams params, String url,
			UserCredentials userCredentials) {
		// Runs after the delegated constructor has checked params. The url's query string is then
		// split off, e.g. "base?map=a" is sent to "base" with map=a added.
		this(params, url, userCredentials, null);
		// Split a query string off the url and keep its parameters.
		if (serviceURL.contains("?")) {
			String[] parts = serviceURL.split("\\?");
			baseUrl = parts[0];
			if (parts.length == 2) {
				final String[] keyValuePairs = parts[1].split("&");
				extraParams = new HashMap<String, String>();
				for (int i = 0; i < keyValuePairs.length; ++i) {
					final String[] pair = keyValuePairs[i].split("=");
					final String key = pair[0], value = pair.length == 1 ? "" : pair[1];
					extraParams.put(key, value);
				}
			}
		}
	}
	
	/**
	 * Requests the map image from the WMS service.
	 * @return the map image as a byte array.
	 */
	public byte[] fetchMap() {
		Map<String, String> params = actionInput.generateRequestParams();

		if (extraParams != null) {
			// Applied after the generated parameters, so keys from the url win over generated
			// ones.
			params.putAll(extraParams);
		}

		// Uses the base url when a query string was split off, otherwise the full url.
		byte[] bytes = ResourceFetcher.requestBytesWithContext(baseUrl == null ? serviceURL : baseUrl,
				params, getServiceCredentials());
		return bytes;
	}
}
