package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.Calendar;

import org.codehaus.jackson.JsonParser;

/**
 * Submits a geoprocessing job and polls the service for job status and
 * messages.
 */
abstract class GPSubmitJobAndPollTaskCore<T>
extends GPTask<T>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Index of the first message not yet passed to the status callback; -1 until a job is
	 * submitted.
	 */
	private int _idxLastMessageReceived;
	private String _jobID;
	private GPJobStatusCallback _statusCallback;
	
	/**
     * Constructs the task.
     * @param jtParams A GPTaskParamaters object that specifies the name-value
     *  pairs for the input parameters to be sent to a job.
     * @param serviceUrl the URL of an ArcGIS Server geoprocessing service
     * @param credentials Contains user credentials of cloud, ArcGIS Portal or ArcGIS Online token service
     */
    public GPSubmitJobAndPollTaskCore(GPTaskParameters jtParams,
                                  String serviceUrl, UserCredentials credentials) {
    	super(jtParams,serviceUrl,credentials);
    	_idxLastMessageReceived = -1;
        
    }
    /**
     * Constructs the task.
     * @param jtParams A GPTaskParamaters object that specifies the name-value
     *  pairs for the input parameters to be sent to a job.
     * @param serviceUrl the URL of an ArcGIS Server geoprocessing service
     * @param credentials Contains user credentials of cloud, ArcGIS Portal or ArcGIS Online token service
     * @param taskListener
     */
    public GPSubmitJobAndPollTaskCore(GPTaskParameters jtParams,
                                  String serviceUrl, UserCredentials credentials, 
                                  TaskListener<T> taskListener)
    {
        super(jtParams, serviceUrl, credentials, taskListener);
        _idxLastMessageReceived = -1;
    }
    
    /**
     * Sets a progress callback function.
     * 
     * @param statusCallback callback function where status is periodically
     *  checked by the task.
     */
    public void setStatusCallback(GPJobStatusCallback statusCallback) {
    	_statusCallback = statusCallback;
    }
    
	/**
	 * Checks and returns the status of a job.
	 * @return the JobStatus
	 */
	public GPJobResource.JobStatus getJobStatus()
	{
		GPJobResource.JobStatus jobStatus = null;
		try
		{
			// Fails to null if no job has been submitted or the request throws; the error is only
			// printed.
			jobStatus = checkJobStatus(_jobID).getJobStatus();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return jobStatus;
	}
	
	/**
	 * Cancels a geoprocessing job.
	 */
	public void cancel()
	{
		// Uses the job ID from the last submit; before any submit the ID is null.
		HttpRequestHandler.getJsonWithCredentials(getServiceURL() + "/jobs/" + _jobID + "/cancel", null, getServiceCredentials());
	}
	
	protected GPJobResource execInternal(boolean poll) {
		GPJobResource gpJobResource = submitJob();
		
		// Reset to 0 for the new job so every message of the first response counts as new.
		_idxLastMessageReceived = 0;
		notifyUpdateStatus(gpJobResource);
		
		// Stored after the first callback, so a callback calling getJobStatus or cancel at that
		// point still sees the previous ID.
		_jobID = gpJobResource.getJobID();
		
		return poll ? waitForCompletion(gpJobResource,
				((GPTaskParameters) getActionInput()).getStatusCallbackInterval()) : gpJobResource;
	}
	
	/**
	 * Busy-waits: the loop does not sleep, it rechecks elapsed time until it reaches the interval,
	 * taken as milliseconds.
	 */
	protected GPJobResource waitForCompletion(GPJobResource gpJobResource, 
			float statusCallbackInterval) {
		
		GPJobResource.JobStatus jobStatus = null;
		Calendar cal = Calendar.getInstance();
		long timeStarted = cal.getTimeInMillis();
		long timeCurrent = cal.getTimeInMillis();
		long timeElapsed = 0;

		try
		{
			// If this first check throws, the submitted resource is kept and its status drives the
			// loop.
			gpJobResource = checkJobStatus(_jobID);
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		jobStatus = gpJobResource.getJobStatus();
        boolean isDone = false;
        while (!isDone)
        {
            // Only these five statuses end the loop; any other status, including null, keeps
            // polling.
            if (GPJobResource.JobStatus.CANCELLED.equals(jobStatus) ||
                    GPJobResource.JobStatus.DELETED.equals(jobStatus) ||
                    GPJobResource.JobStatus.FAILED.equals(jobStatus) ||
                    GPJobResource.JobStatus.SUCCEEDED.equals(jobStatus) ||
                    GPJobResource.JobStatus.TIMED_OUT.equals(jobStatus))
            {
                isDone = true;
                break;
            }

            timeCurrent = Calendar.getInstance().getTimeInMillis();
            timeElapsed = timeCurrent - timeStarted;
            if (timeElapsed >= statusCallbackInterval)
            {
                // A failed poll ends the wait: its error reaches the caller of execute.
                gpJobResource = checkJobStatus(_jobID);
                jobStatus = gpJobResource.getJobStatus();
                notifyUpdateStatus(gpJobResource);

                cal = Calendar.getInstance();
                timeCurrent = cal.getTimeInMillis();
                timeStarted = timeCurrent;
                timeElapsed = 0;
            }
        }


        // Messages are set only after polling ends, not on the no-poll path.
        _messages = gpJobResource.getMessages();

        return gpJobResource;
	}

	private void notifyUpdateStatus(GPJobResource gpJobResource) {
		
		if (_statusCallback != null)
		{
			GPMessage[] newmessages = null;
			GPMessage[] currentmessages = gpJobResource.getMessages();
			int countcurrentmessages = 0;
			int i = 0;
			if (currentmessages != null)
            	countcurrentmessages = currentmessages.length;

	        if (countcurrentmessages > 0)
	        {
        		// Holds messages from the last reported index to the end; e.g. 5 messages with
        		// index 2 gives 3 new ones.
        		newmessages = new GPMessage[countcurrentmessages - _idxLastMessageReceived];
        		for (int k = _idxLastMessageReceived; k < countcurrentmessages; k++)
        		{
        			newmessages[i] = currentmessages[k];
        			++i;
        		}
        		_idxLastMessageReceived = countcurrentmessages;
	        }
	        
	        // Receives null when the job has no messages.
	        _statusCallback.statusUpdated(gpJobResource, newmessages);
		}
	}
	
	/**
	 * Submits the geoprocessing job.
	 * @return result GPJobResource
	 */
	private GPJobResource submitJob() {
    	GPTaskParameters jtParams = (GPTaskParameters)getActionInput();
    	//build url
		String url = getServiceURL()+"/submitJob";
		//execute the request
		JsonParser jsonRes = HttpRequestHandler.getJsonWithCredentials(url, jtParams.generateRequestParams(), getServiceCredentials());
		//parse response
		GPJobResource jobInfo = GPJobResource.fromJson(jsonRes);
		return jobInfo;
    }
    
    private GPJobResource checkJobStatus(String jobID) {
    	// The returned value is not used.
    	getActionInput();
    	
    	//build url
    	String url = getServiceURL() + "/jobs/" + jobID;
  		
    	//execute the request
  		JsonParser jsonRes = HttpRequestHandler.getJsonWithCredentials(url, null, getServiceCredentials());
		//parse response
		GPJobResource jobInfo = GPJobResource.fromJson(jsonRes);
		return jobInfo;
    }
}
