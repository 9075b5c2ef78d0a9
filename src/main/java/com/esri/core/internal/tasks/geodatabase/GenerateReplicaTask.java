/*
 * Starts a server-side replica generation job and returns an identifier for it. The constructor
 * checks the parameters up front, then execute posts them to the service's createReplica endpoint,
 * reads the JSON reply and reduces the statusUrl it contains to its last path segment.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class GenerateReplicaTask extends ServiceTask<String>{
	private static final long serialVersionUID = 1L;

	public GenerateReplicaTask(GenerateGeodatabaseParameters actionInput,
			String url, UserCredentials credential) {
		super(actionInput, url, credential);

		// Validation runs only after super, since Java requires the super call first; a false
		// result aborts construction with an exception, so the request never reaches the server.
		if(!actionInput.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. "
					+"Note that geodatabase extent and layers parameter are required.");
	
	}

	public GenerateReplicaTask(GenerateGeodatabaseParameters actionInput,
			String url, UserCredentials credential, TaskListener<String> listener) {
		super(actionInput, url, credential, listener);

		if(!actionInput.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. "
					+"Note that geodatabase extent and layers parameter are required.");
			
	}

	@Override
	public String execute() throws IOException, URISyntaxException {
		return createReplicaId();
	}

	public String createReplicaId() throws IOException, URISyntaxException  {
		String url = getServiceURL() + "/createReplica";

		String id = "";
		String statusUrl = "";
		// Get the Json parser.
		JsonParser parser = HttpRequestHandler.postForm(url, actionInput.generateRequestParams(), false, this.getServiceCredentials());
		// Parse the "statusUrl".
		JsonNode node = JsonGeneratorUtil.getObjectMapper().readTree(parser);
		// findValue searches the whole reply tree, so statusUrl is found even when nested; if it
		// is absent statusUrl stays empty, the path splits to a single empty segment and the
		// returned id is empty.
		JsonNode objStatus = node.findValue("statusUrl");
		if(objStatus!=null)
			statusUrl = objStatus.getTextValue();
		URI uri = new URI(statusUrl);
		// Example: a path ending in /jobs/j42 splits into segments ending with jobs and j42,
		// giving id j42; String.split drops trailing empty strings, so a trailing slash still
		// yields j42.
		String[] pathSegs = uri.getPath().split("/");
		id = (pathSegs != null && pathSegs.length > 0) ? pathSegs[pathSegs.length - 1]
				: statusUrl;
		parser.close();
		return id;
	}
}
