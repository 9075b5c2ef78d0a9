package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.UserCredentials;

/**
 * <b> for internal use only </b>
 */
public abstract class ServiceTask<V> extends AbstractTask<V> {

	private static final long serialVersionUID = 1L;
	protected final String serviceURL;
	protected UserCredentials credentials;
	ResponseListener responseListener;

	/**
	 * This constructor gets AbstractTask's default printing listener.
	 */
	protected ServiceTask(ActionInput actionInput, String serviceURL, UserCredentials credentials) {
		this(actionInput, serviceURL, credentials, null);
	}
	
	protected ServiceTask(ActionInput actionInput, String serviceURL, UserCredentials credentials, TaskListener<V> listener) {
		super(actionInput, listener);

		this.credentials = credentials;
		this.serviceURL = serviceURL;
	}

	/**
	 * Returns the active instance of the special response listener used for the internal communication handling.
	 * @return previously set listener instance
	 */
	public ResponseListener getResponseListener() {
		return responseListener;
	}

	/**
	 * Sets a new custom response listener for advanced response handling.
	 * @param responseListener the new listener to handle success and error responses
	 */
	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * return the active service url for the task.
	 * @return the set service url for the task
	 */
	public String getServiceURL() {
		return serviceURL;
	}
	
	/**
	 * return the active {@link UserCredentials} for the task.
	 * @return the set credentials or null if none
	 */
	public UserCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Sets the user credentials for the task.
	 * @param credentials new credentials
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Credentials are built on each call from the current URL and credentials, so a setCredentials
	 * call takes effect on the next request.
	 */
	protected ServiceCredentials getServiceCredentials() {
		return ServiceCredentials.create(serviceURL, credentials);
	}
}
