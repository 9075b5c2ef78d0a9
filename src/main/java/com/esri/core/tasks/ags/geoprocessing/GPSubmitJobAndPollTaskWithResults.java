package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Submits a geoprocessing job and optionally polls the service for job status
 * and messages. Upon successful completion, obtains the results.  
 */
class GPSubmitJobAndPollTaskWithResults extends GPSubmitJobAndPollTaskCore<GPJobResults> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs the task.
	 * @param jtParams A GPTaskParamaters object that specifies the name-value
	 *  pairs for the input parameters to be sent to a job.
	 * @param serviceUrl the URL of a geoprocessing service
	 * @param credentials Contains user credentials of cloud, ArcGIS Portal or ArcGIS Online token service     
	 */
	public GPSubmitJobAndPollTaskWithResults(GPTaskParameters jtParams, String serviceUrl,
			UserCredentials credentials) {
		super(jtParams, serviceUrl, credentials);
	}

	/**
	 * Constructs the task.
	 * @param jtParams A GPTaskParamaters object that specifies the name-value
	 *  pairs for the input parameters to be sent to a job.
	 * @param serviceUrl the URL of a geoprocessing service
	 * @param credentials Contains user credentials of cloud, ArcGIS Portal or ArcGIS Online token service     
     * @param listener
     */
	public GPSubmitJobAndPollTaskWithResults(GPTaskParameters jtParams,
			String serviceUrl, UserCredentials credentials,
			TaskListener<GPJobResults> listener) {
		super(jtParams, serviceUrl, credentials, listener);
	}

	
	// Submits the job, waits for completion and fetches the outputs on success.
	@Override
	public GPJobResults execute() throws IOException {
		// Always polls, so results are fetched only after the job reaches a terminal status.
		GPJobResource jobResource = execInternal(true);

		GPTaskParameters params = (GPTaskParameters) getActionInput();
		
		List<GPParameter> collResultsData = new ArrayList<GPParameter>(); 
		// Any status other than SUCCEEDED gives an empty result array.
		if (jobResource.getJobStatus() == GPJobResource.JobStatus.SUCCEEDED)
		{
			String[] outputImageParams = params.getOutputImageParamNames();
			String[] outputDataParams = params.getOutputDataParamNames();
			
			// Data outputs come before image outputs in the result array.
			if (outputDataParams != null)
				for (String paramName : outputDataParams)
				{
					GPParameter param = getResultData(jobResource, paramName);
					collResultsData.add(param);				
				}
			if (outputImageParams != null)
				for (String paramName : outputImageParams)
				{
					GPParameter param = getResultImage(jobResource, paramName);
					collResultsData.add(param);				
				}
		}
		
		GPJobResults results = new GPJobResults(jobResource, collResultsData
				.toArray(new GPParameter[0]));
		return results;
	}

	private GPParameter getResultImage(GPJobResource jobResource,
			String paramName) throws IOException {
		
		// The final flag marks this request as an image result.
		GPGetJobResultParameters jrParams = new GPGetJobResultParameters(jobResource, paramName, true);
		GPGetJobResultTask jrTask = new GPGetJobResultTask(
				jrParams, serviceURL, credentials);
		
		return jrTask.execute();		
	}

	private GPParameter getResultData(GPJobResource jobResource,
			String paramName) throws IOException {
		
		GPGetJobResultParameters jrParams = new GPGetJobResultParameters(jobResource, paramName, false);
		GPGetJobResultTask jrTask = new GPGetJobResultTask(
				jrParams, serviceURL, credentials);
		return jrTask.execute();
	}

}
