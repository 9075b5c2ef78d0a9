package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/**
 * The core service task for geoprocessing. 
 * Interacts with the geoprocessing service.
 */
abstract class GPTask<T> extends ServiceTask<T> {

	private static final long serialVersionUID = 1L;
	
	protected GPMessage[] _messages;
	
	/**
     * Constructs a new <code>GPTask</code> object
     * @param jtParams Input parameters
     * @param serviceURL URL of the service
     * @param credentials  user credentials
     */
	public GPTask(GPTaskParameters jtParams, String serviceURL, UserCredentials credentials) {
		this(jtParams, serviceURL, credentials, null);
	}

	/**
     * Constructs a new <code>GPTask</code> object
     * @param jtParams Input parameters
     * @param serviceURL URL of the service
     * @param credentials  user credentials
     * @param taskListener
     */
	public GPTask(GPTaskParameters jtParams, String serviceURL, 
			UserCredentials credentials, TaskListener<T> taskListener) {
		super(jtParams, serviceURL, credentials, taskListener);
		
		// Checked after the super constructor has already received the parameters.
		if (jtParams == null)
			throw new EsriServiceException("The geoprocess task requires input parameters");
		
		// Parameters that fail validation stop construction, so no task exists with invalid input.
		if (!jtParams.validate())
			throw new EsriServiceException("The geoprocess task parameter validation fails");
	}
	
	/**
	 * Gets messages.
	 * 
	 * @return a collection of messages from the geoprocessing server.
	 */
	public synchronized GPMessage[] getMessages()
	{
		// Set only by polling code; null until a poll finishes.
		return _messages;
	}
	
	/**
	 * Gets the GPServiceInfo object associated with this task.
	 * 
	 * @return a GPServiceInfo object describing a geoprocessing service
	 */
	public GPServiceInfo getServiceInfo()
	{
		return ((GPTaskParameters)getActionInput()).getServiceInfo();
	}
	
	/**
	 * Gets the GPTaskInfo object associated with the task.
	 * 
	 * @return a GPTaskInfo object describing the task, including constraints on parameters
	 */
	public GPTaskInfo getTaskInfo()
	{
        return ((GPTaskParameters) getActionInput()).getTaskInfo();
    }
}
