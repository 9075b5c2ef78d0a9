/*
 * Runs a geoprocessing execute request by turning the task's parameters into request parameters
 * and sending them, with the service credentials, to the service URL plus "/execute". The JSON
 * reply becomes a GPResultResource; execute stores its messages in the inherited _messages field
 * and returns its output parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.Map;

class GPExecuteTask extends GPTask<GPParameter[]> {

	private static final long serialVersionUID = 1L;

	public GPExecuteTask(GPTaskParameters taskInput, String url,
			UserCredentials credentials, TaskListener<GPParameter[]> listener) {
		super(taskInput, url, credentials, listener);
		if (taskInput == null) {
			throw new EsriServiceException(
					"The geoprocess execute task requires input parameters");
		}
	}

	public GPExecuteTask(GPTaskParameters taskInput, String url,
			UserCredentials credentials) {
		super(taskInput, url, credentials);
	}

	@Override
	public GPParameter[] execute() throws IOException {
		GPResultResource resource = executeInternal();

		_messages = resource.getMessages();

		return resource.getOutputParameters();
	}

	GPResultResource executeInternal() throws IOException {
		// The cast holds because both constructors pass a GPTaskParameters as the action input.
		GPTaskParameters params = (GPTaskParameters) this.getActionInput();
		Map<String, String> requestParams = params.generateRequestParams();
		return GPResultResource.fromJson(HttpRequestHandler.getJsonWithCredentials(
				this.getServiceURL() + "/execute", requestParams,
				this.getServiceCredentials()));
	}
}
