package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import org.codehaus.jackson.JsonParser;

/**
 * Provides access to the reverse geocode of the locator service.
 * 
 * 
 */
public class ReverseGeocodeTask extends ServiceTask<LocatorReverseGeocodeResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param serviceUrl
	 * @param credentials
	 */
	public ReverseGeocodeTask(ReverseGeocodeParams params, String serviceUrl, UserCredentials credentials) {
		this(params, serviceUrl, credentials, null);
	}

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param serviceUrl
	 * @param credentials
	 * @param listener
	 */
	public ReverseGeocodeTask(ReverseGeocodeParams params, String serviceUrl, UserCredentials credentials,
			TaskListener<LocatorReverseGeocodeResult> listener) {
		super(params, serviceUrl, credentials, listener);
	}

	/**
	 * Unlike the forward geocode tasks, execute declares no checked JsonParseException.
	 */
	@Override
	public LocatorReverseGeocodeResult execute() {
		return reverseGeocode();
	}

	/**
	 * Performs the reverse geocode operation.
	 * 
	 * @return result
	 */
	public LocatorReverseGeocodeResult reverseGeocode() {
		// The reverseGeocode operation is appended to the service URL, e.g.
		// "<service>/reverseGeocode".
		String postUrl = getServiceURL() + "/reverseGeocode";
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(postUrl, actionInput.generateRequestParams(),
				getServiceCredentials());
		// This method does no checking of the response. All parsing is left to
		// LocatorReverseGeocodeResult.fromJson.
		return LocatorReverseGeocodeResult.fromJson(parser);
	}

}
