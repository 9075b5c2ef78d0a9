package com.esri.core.internal.tasks.g;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class ExportTileCacheTask extends ServiceTask {

	@Override
	public Object execute() throws IOException {
		return submitJob();
	}

	/**
	 *	Constructor with parameter, service Url, service credential and listener. 
	 *	@param parameters the parameter
	 *	@param serviceUrl the service URL
	 *	@param serviceCredential the service credential
	 *	@param listener the task listener
	 */
	public ExportTileCacheTask(ExportTileCacheParameters parameters, String serviceUrl,
			UserCredentials serviceCredential, TaskListener<String> listener) {
		// Validation runs after the superclass constructor, so an invalid parameter set throws
		// only once the base state is set up.
		super(parameters, serviceUrl, serviceCredential, listener);

		if (!parameters.validate()) {
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");
		}
	}

	
	/**
	 *	Constructor with parameter, service Url and service credential.
	 *	@param parameters the parameter
	 *	@param serviceUrl the service URL
	 *	@param serviceCredential the service credential
	 */
	public ExportTileCacheTask(ExportTileCacheParameters parameters, String serviceUrl,
			UserCredentials serviceCredential) {
		super(parameters, serviceUrl, serviceCredential);
		if (!parameters.validate()) {
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");
		}

	}


	private static final long serialVersionUID = 1L;
	private boolean estimateOnly;


	/**
	 * @return if only estimate the size
	 */
	public boolean getEstimateOnly() {
		return estimateOnly;
	}

	
	/**
	 * @param estimateOnly if only estimate the size
	 */
	public void setEstimateOnly(boolean estimateOnly) {
		this.estimateOnly = estimateOnly;
	}

	/**
	 * Submit the job to the service, if success, it will return a job id.
	 * @return the job id.
	 * @throws IOException throws exception
	 */
	public String submitJob() throws IOException {

		JsonParser jsonParser;
		String url = getServiceURL();
		// Both operations are posted to a submitJob endpoint; for example a service URL of
		// ".../MapServer" with estimateOnly set becomes
		// ".../MapServer/estimateExportTilesSize/submitJob".
		String approach = estimateOnly ? "/estimateExportTilesSize"
				: "/exportTiles";
		url = url + approach + "/submitJob";
		jsonParser = HttpRequestHandler.postForm(url, actionInput.generateRequestParams(), false,
				this.getServiceCredentials());

		JsonNode tr = JsonGeneratorUtil.getObjectMapper().readTree(jsonParser);

		// findValue searches the whole response tree, so a "jobId" nested anywhere in it is
		// accepted.
		JsonNode jobidNode = tr.findValue("jobId");

		// With no job id an empty string is returned, not null, so callers must test for
		// emptiness.
		String jobId = (jobidNode != null) ? jobidNode.getTextValue() : "";

		// With no listener the error response is dropped silently and only the empty id tells the
		// caller it failed.
		if (jobidNode == null) {
			TaskListener<String> listener = getListener();
			if (listener != null) {
				JsonParser parser = tr.traverse();
				parser.nextToken();
				EsriServiceException ese = EsriServiceException.fromJson(parser);
				parser.close();
				listener.onError(ese);
				// Completion is reported with status -1 after the error so the listener always
				// gets a final call.
				listener.onCompletion((short)(-1), null);
			}
		}

		// Closed only on the normal path; an exception from readTree leaves the parser open.
		jsonParser.close();
		return jobId;
	}

}
