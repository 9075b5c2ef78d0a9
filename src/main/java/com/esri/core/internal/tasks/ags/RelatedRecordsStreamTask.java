/*
 * Queries related records and returns the response as an open stream. The input's parameters, with
 * f=json and jsonStream=true forced in, are sent to the service URL plus /queryRelatedRecords.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.ActionInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class RelatedRecordsStreamTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() {
		return fetchRelatedRecords();
	}

	public RelatedRecordsStreamTask(ActionInput actionInput, String url,
			UserCredentials credentials) {
		super(actionInput, url, credentials);
	}

	public InputStream fetchRelatedRecords() {

		Map<String, String> m = actionInput.generateRequestParams();
		m.put("f", "json");
		m.put("jsonStream", "true");

		// The stream is returned unread and still open, so the caller must close it.
		InputStream is = ResourceFetcher.openStream2(serviceURL + "/queryRelatedRecords", m, getServiceCredentials());

		return is;
	}
}
