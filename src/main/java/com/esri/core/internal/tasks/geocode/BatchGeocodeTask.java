package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Batch Geocoding is used to geocode a list of addresses through the
 * geocodeAddresses operation of the service.
 * 
 * 
 */
public class BatchGeocodeTask extends ServiceTask<BatchGeocodeResult> {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 */
	public BatchGeocodeTask(ActionInput params, String url, UserCredentials credentials) {
		// With no listener given, the task is built with a null listener.
		this(params, url, credentials, null);
	}

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 * @param listener
	 */
	public BatchGeocodeTask(ActionInput params, String url, UserCredentials credentials,
			TaskListener listener) {
		super(params, url, credentials, listener);
	}

	/**
	 * execute() only delegates to geocode(), so both return the same BatchGeocodeResult.
	 */
	@Override
	public BatchGeocodeResult execute() throws JsonParseException {
		return geocode();
	}

	/**
	 * Performs the batch geocode operation synchronously and returns the
	 * respected batch geocoding results.
	 * 
	 * @return the batch geocoding results
	 * @throws JsonParseException
	 */
	public BatchGeocodeResult geocode() throws JsonParseException {
		// The operation path is appended to the service URL, e.g. "<service>/geocodeAddresses".
		String url = getServiceURL() + "/geocodeAddresses";
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(url, actionInput.generateRequestParams(),
				getServiceCredentials());

		// This method does no checking of the response itself. All parsing is left to
		// BatchGeocodeResult.fromJson.
		return BatchGeocodeResult.fromJson(parser);
	}
}
