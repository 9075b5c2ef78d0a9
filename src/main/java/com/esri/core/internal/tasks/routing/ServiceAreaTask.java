/*
 * Runs a service area solve against a network service over HTTP. execute delegates to
 * solveServiceArea, which sends the parameters from actionInput to the service URL with
 * "/solveServiceArea" appended and parses the reply into a ServiceAreaResult. fetchServiceAreaInfo
 * instead requests the service description as JSON and parses it into a ServiceAreaInfo. Both
 * methods close their parser in a finally block, whether parsing succeeds or throws.
 */
package com.esri.core.internal.tasks.routing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ServiceAreaResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Service area task object.
 */
public class ServiceAreaTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws JsonParseException {
		return solveServiceArea();
	}

	public ServiceAreaTask(ServiceAreaInfo actionInput, String url,
			UserCredentials userCredentials) {
		super(actionInput, url, userCredentials);
	}

	public ServiceAreaTask(ServiceAreaInfo actionInput, String url,
			UserCredentials userCredentials,
			TaskListener<ServiceAreaResult> listener) {
		super(actionInput, url, userCredentials, listener);
	}

	/**
	 * Retrieves a ServiceAreaInfo object associated with the Task.
	 * 
	 * @return A ServiceAreaInfo object
	 * @throws JsonParseException
	 */
	public ServiceAreaInfo fetchServiceAreaInfo() throws JsonParseException {
		// add ?f=json
		Map<String, String> map = new HashMap<String, String>();
		// Asks the service for a JSON response, which the parser below expects.
		map.put("f", "json");

		// execute query
		JsonParser jp = null;
		try {
			jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, map,
					getServiceCredentials());
			ServiceAreaInfo gpTaskData = ServiceAreaInfo.fromJson(jp);
			return gpTaskData;
		} finally {
			// jp stays null if the request itself threw, so the close is guarded.
			if (jp != null) {
				jp.close();
			}
		}
	}

	/**
	 * Solves the service area with the task's parameters.
	 * 
	 * @return A ServiceAreaResult object
	 * @throws JsonParseException
	 */

	public ServiceAreaResult solveServiceArea() throws JsonParseException {

		JsonParser jp = null;
		try {
			// generateRequestParams runs before the request is sent, so any exception it throws
			// stops the call with no connection made.
			jp = HttpRequestHandler.getJsonWithOptions(this.serviceURL
					+ "/solveServiceArea", actionInput.generateRequestParams(),
					getServiceCredentials(), true);
			ServiceAreaResult gpSvcAreaResult = ServiceAreaResult.fromJson(jp);
			return gpSvcAreaResult;
		} finally {
			if (jp != null) {
				jp.close();
			}
		}

	}
}
