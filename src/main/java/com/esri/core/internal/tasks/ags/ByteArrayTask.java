/*
 * Fetches a service response as raw bytes: execute delegates to fetchBytes, which sends the
 * parameters built by the BinaryActionInput to the service URL with the task's credentials.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ByteArrayTask extends ActionTask {

	private static final long serialVersionUID = 1L;

	@Override
	public byte[] execute() {
		return fetchBytes();
	}

	public ByteArrayTask(BinaryActionInput actionInput, String serviceUrl,
			UserCredentials credentials) {
		super(actionInput, serviceUrl, credentials);
	}

	public ByteArrayTask(BinaryActionInput actionInput, String serviceUrl,
			UserCredentials credentials, TaskListener<byte[]> listener) {
		super(actionInput, serviceUrl, credentials, listener);
	}

	public byte[] fetchBytes() {
		// The last argument to requestBytesWithListener is null, so a TaskListener given to the
		// constructor reaches only the superclass and not this fetch.
		return ResourceFetcher.requestBytesWithListener(getServiceURL(), actionInput.generateRequestParams(),
				getServiceCredentials(), null);
	}

}
