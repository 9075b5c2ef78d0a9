/*
 * Downloads the raw bytes at the given URL using the service credentials. There is no action
 * input, so the superclass receives null and no request parameters are passed to the fetcher.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class PortalFetchThumbnail extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public PortalFetchThumbnail(String url, UserCredentials credentials) {
		this(url, credentials, null);
	}

	public PortalFetchThumbnail(String url, UserCredentials credentials, TaskListener<byte[]> listener) {
		super(null, url, credentials, listener);
	}

	@Override
	public byte[] execute() {
		return ResourceFetcher.requestBytesWithContext(serviceURL, null, getServiceCredentials());
	}
}
