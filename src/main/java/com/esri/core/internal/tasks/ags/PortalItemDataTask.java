/*
 * Opens a stream on the data of one portal item at /content/items/{itemId}/data under the base
 * URL, sending the input's parameters and the credentials. The stream is handed back unread, so
 * closing it is the caller's job.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class PortalItemDataTask extends ServiceTask<InputStream> {
	private static final long serialVersionUID = 1L;

	public PortalItemDataTask(PortalActionInput portalInput, String url, String itemId, UserCredentials credentials) {
		this(portalInput, url, itemId, credentials, null);
	}

	public PortalItemDataTask(PortalActionInput portalInput, String url, String itemId, UserCredentials credentials,
			TaskListener<InputStream> listener) {
		super(portalInput, buildDataUrl(url, itemId), credentials, listener);
	}
	
	private static final String buildDataUrl(String url, String itemId) {
		// Example: base B and item id "abc" give B + "/content/items/abc/data".
		return url + "/content/items/" + itemId + "/data";
	}

	@Override
	public InputStream execute() {
		return fetch();
	}

	public InputStream fetch() {
		return ResourceFetcher.openStream2(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
	}
}
