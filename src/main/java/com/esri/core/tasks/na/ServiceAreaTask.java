package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.routing.ServiceAreaInfo;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * Stateless apart from the URL and credentials; each call makes a new request.
 */
public class ServiceAreaTask {
	String _url;
	UserCredentials credentials;

	/**
	 * Constructs the service area task.
	 * 
	 * @param url
	 *            the URL of the service area service
	 */
	public ServiceAreaTask(String url) {
		this._url = url;
	}

	public ServiceAreaTask(String url, UserCredentials credentials) {
		this._url = url;
		// A copy is kept, so later changes to the caller's credentials have no effect; the
		// single-argument constructor leaves credentials null.
		this.credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Gets the default parameters.
	 * 
	 * @return Returns a ServiceAreaParameters.
	 * @throws JsonParseException
	 */
	public ServiceAreaParameters getDefaultParameters()
			throws JsonParseException {
		com.esri.core.internal.tasks.routing.ServiceAreaTask task = new com.esri.core.internal.tasks.routing.ServiceAreaTask(null, this._url, this.credentials);
		ServiceAreaParameters params = new ServiceAreaParameters();
		// Replaces the freshly created parameters with the ones fetched from the service.
		params._params = task.fetchServiceAreaInfo();
		return params;
	}

	/**
	 * Performs service area analysis with the specified parameters.
	 * 
	 * @param sap
	 *            the parameters by which to solve the service area.
	 * @return A result with the service area and the associated facilities.
	 * @throws JsonParseException
	 */
	public ServiceAreaResult solve(ServiceAreaParameters sap)
			throws JsonParseException {
		ServiceAreaInfo params = sap.getParams();
		return new com.esri.core.internal.tasks.routing.ServiceAreaTask(params, this._url, credentials).solveServiceArea();
	}

	/**
	 * Asynchronously performs service area analysis with the specified
	 * parameters.
	 * 
	 * @param sap
	 *            the parameters by which to solve the service area.
	 * @param callback
	 *            the callback to execute after task complete. This is used only
	 *            when invoked asynchronously.
	 * @return A Future that can be used to check status and to cancel the task.
	 */
	public Future<ServiceAreaResult> solve(final ServiceAreaParameters sap,
			final CallbackListener<ServiceAreaResult> callback) {
		return SharedExecutors.configuredPool
				.submit(new Callable<ServiceAreaResult>() {

					public ServiceAreaResult call() {
						ServiceAreaResult result = null;
						try {
							result = solve(sap);
							// The callback is skipped once the thread is interrupted, such as
							// after cancellation.
							if (!Thread.currentThread().isInterrupted()) {
								if (callback != null) {
									callback.onCallback(result);
								}
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
							}
						}
						return result;
					}

				});
	}
}
