package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Posts a createReplica request like GenerateReplicaTask, but hands back the whole status URL
 * that the job is then polled at.
 */
public class GenerateGeodatabaseRequest extends GenerateReplicaTask {
	private static final long serialVersionUID = 1L;

	public GenerateGeodatabaseRequest(GenerateGeodatabaseParameters actionInput,
			String url, UserCredentials credential) {
		super(actionInput, url, credential);
	}

	/**
	 * Returns the statusUrl of the response, or null when it has none (polling a null URL gives a
	 * FAILED status).
	 */
	public String submit() throws IOException {
		String url = getServiceURL() + "/createReplica";
		JsonParser parser = HttpRequestHandler.postForm(url, actionInput.generateRequestParams(), false, this.getServiceCredentials());
		// The whole response is read into a tree first, so the parser can be closed before the
		// value is looked up.
		JsonNode node = JsonGeneratorUtil.getObjectMapper().readTree(parser);
		parser.close();
		// findValue searches the whole tree and returns the first match, so a statusUrl nested in
		// the response is found too.
		JsonNode objStatus = node.findValue("statusUrl");
		// A statusUrl that is not a text node gives null, the same as a missing one.
		return objStatus != null ? objStatus.getTextValue() : null;
	}
}
