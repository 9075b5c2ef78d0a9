package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * Submits a geoprocessing job and optionally polls the service for job status
 * and messages. 
 * <p> 
 * Call execute() to submit the geoprocessing job; it returns the GPJobResource,
 * after polling for completion when the parameters ask for it.
 * </p>
 */
class GPSubmitJobAndPollTask extends GPSubmitJobAndPollTaskCore<GPJobResource> {
	
	private static final long serialVersionUID = 1L;

	/**
     * Constructs the task.
     * @param jtParams A GPTaskParamaters object which specifies the name-value
     *  pairs for the input parameters to be sent to a job.
     * @param serviceUrl the URL of an ArcGIS Server geoprocessing service
     * @param credentials Contains user credentials of cloud, ArcGIS Portal or ArcGIS Online token service
     */
    public GPSubmitJobAndPollTask(GPTaskParameters jtParams,
            String serviceUrl, UserCredentials credentials, 
            TaskListener<GPJobResource> listener) {
    	
        super(jtParams, serviceUrl, credentials, listener);
    }
    
    
    public GPSubmitJobAndPollTask(GPTaskParameters jtParams,
            String serviceUrl, UserCredentials credentials) {
    	
        super(jtParams, serviceUrl, credentials);
    }
    
    // Delegates to the core, polling only if the parameters request it.
	@Override
	public GPJobResource execute() {
		// Polls for a terminal status only when the parameters ask for it; otherwise returns the
		// job as first submitted.
		return execInternal(((GPTaskParameters) getActionInput()).isPollForCompletion());
	}
}
