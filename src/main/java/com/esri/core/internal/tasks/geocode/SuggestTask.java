package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorSuggestionResult;

import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * Provides access to geocode suggestion of the locator service.
 * 
 * 
 */
public class SuggestTask extends ServiceTask<List<LocatorSuggestionResult>> {

	/**
	 * Appended to the service URL to reach the suggest operation, e.g. "<service>/suggest".
	 */
	private static final String SUGGEST_PATH = "/suggest";

    /**
     * Change this only when the serialized fields change incompatibly, since it ties saved
     * instances to this class.
     */
    private static final long serialVersionUID = -8460458048146548887L;

	/**
	 * constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 */
	public SuggestTask(ActionInput params, String url, UserCredentials credentials) {
		this(params, url, credentials, null);
	}

	/**
	 * constructor
	 * 
	 * @param params
	 * @param url
	 * @param credentials
	 * @param listener
	 */
	public SuggestTask(ActionInput params, String url, UserCredentials credentials,
			TaskListener listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public List<LocatorSuggestionResult> execute() {
		return suggest();
	}

	/**
	 * Performs the geocode suggestion operation.
	 * 
	 * @return result
	 */
	public List<LocatorSuggestionResult> suggest() {
		String postUrl = getServiceURL() + SUGGEST_PATH;
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(postUrl, actionInput.generateRequestParams(),
				getServiceCredentials());
		// The whole response, list structure included, is parsed by
		// LocatorSuggestionResult.fromJson. This method only passes its list on.
		List<LocatorSuggestionResult> results = LocatorSuggestionResult.fromJson(parser);

		return results;
	}

}
