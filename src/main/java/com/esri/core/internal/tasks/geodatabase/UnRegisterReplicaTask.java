/*
 * Unregisters a replica by posting the task's parameters to the service's unRegisterReplica
 * endpoint and returns the reply parsed as a GeodatabaseTaskResult. Any ActionInput is accepted,
 * so the request contents depend entirely on its generateRequestParams.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskResult;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class UnRegisterReplicaTask extends ServiceTask<GeodatabaseTaskResult> {

	private static final long serialVersionUID = 1L;

	public UnRegisterReplicaTask(ActionInput actionInput, String url, UserCredentials credential) {
		super(actionInput, url, credential);
	}

	public UnRegisterReplicaTask(ActionInput actionInput, String url,
			UserCredentials credential, TaskListener listener) {
		super(actionInput, url, credential, listener);
	}

	@Override
	public GeodatabaseTaskResult execute() throws JsonParseException {
		return unRegisterReplica();
	}

	public GeodatabaseTaskResult unRegisterReplica() throws JsonParseException {
		
		String url = getServiceURL() + "/unRegisterReplica";
		
		JsonParser parser = HttpRequestHandler.postForm(url, this.actionInput.generateRequestParams(), false, this.getServiceCredentials());

		// fromJson reads the reply from the parser, which is closed only once the result has been
		// built.
		GeodatabaseTaskResult result = GeodatabaseTaskResult.fromJson(parser);
		
		parser.close();
		
		return result;
	}
}
