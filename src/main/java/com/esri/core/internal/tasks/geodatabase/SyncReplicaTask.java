/*
 * Starts a synchronization job for an existing replica and returns its job identifier. execute
 * posts the parameters to the service's synchronizeReplica endpoint and reduces the statusUrl in
 * the JSON reply to its last path segment; unlike replica creation, the parameters are not
 * validated in the constructors.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class SyncReplicaTask extends ServiceTask<String>{
	private static final long serialVersionUID = 1L;

	public SyncReplicaTask(SyncGeodatabaseParameters actionInput,
			String url, UserCredentials credential) {
		super(actionInput, url, credential);
	}

	public SyncReplicaTask(SyncGeodatabaseParameters actionInput,
			String url, UserCredentials credential, TaskListener<String> listener) {
		super(actionInput, url, credential, listener);
	}

	@Override
	public String execute() throws IOException, URISyntaxException {
		return synchronizeReplicaId();
	}

	public String synchronizeReplicaId() throws IOException, URISyntaxException {

		String url = getServiceURL() + "/synchronizeReplica";
		String id = "";
		String statusUrl = "";

		// Get the Json parser.
		JsonParser parser = HttpRequestHandler.postForm(url, actionInput.generateRequestParams(), false, this.getServiceCredentials());

		// Parse the "statusUrl".
		JsonNode node = JsonGeneratorUtil.getObjectMapper().readTree(parser);
		// findValue searches the whole tree; a missing statusUrl leaves an empty URL whose single
		// empty path segment makes the returned id empty.
		JsonNode objStatus = node.findValue("statusUrl");
		if(objStatus!=null)
			statusUrl = objStatus.getTextValue();
		URI uri = new URI(statusUrl);
		// Example: a status path ending in /jobs/s7 returns s7, and a trailing slash does not
		// change that.
		String[] pathSegs = uri.getPath().split("/");
		id = (pathSegs != null && pathSegs.length > 0) ? pathSegs[pathSegs.length - 1]
				: statusUrl;
		parser.close();
		return id;
	}
}
