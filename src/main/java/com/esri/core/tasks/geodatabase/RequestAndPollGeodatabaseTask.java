/*
 * Submits a generate-geodatabase request and reports the accepted job to an optional listener. It
 * then polls the returned status URL until the job is no longer pending and returns the final
 * status. That status carries the URL as its update URL, which PollAndFetchGeodatabaseTask uses as
 * its service URL. The result can therefore be handed on to fetch the generated file.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

import java.io.IOException;
import java.net.URISyntaxException;

class RequestAndPollGeodatabaseTask extends ServiceTask<GeodatabaseStatusInfo> {

	private PollingHelper<GeodatabaseStatusInfo, Status> _pollingHelper = 
			new PollingHelper<GeodatabaseStatusInfo, Status>();

	/**
	 * Optional; when it is null, nothing is sent between submission and polling.
	 */
	private TaskListener<GeodatabaseStatusInfo> _requestAcceptedListener;
		
	private static final long serialVersionUID = 1L;

	public RequestAndPollGeodatabaseTask(GenerateGeodatabaseParameters genGdbParams,  
			String serviceUrl,
			UserCredentials userCredentials) {
		super(genGdbParams, serviceUrl, userCredentials);
	}

	public RequestAndPollGeodatabaseTask(GenerateGeodatabaseParameters genGdbParams,  
			String serviceUrl,
			UserCredentials userCredentials,
			TaskListener<GeodatabaseStatusInfo> requestAcceptedListener,
			TaskListener<GeodatabaseStatusInfo> resultListener) {
		super(genGdbParams, serviceUrl, userCredentials,resultListener);
		this._requestAcceptedListener = requestAcceptedListener;
	}
	
	public void setStatusCallback(GeodatabaseStatusCallback callback,
			CallbackListener<?> errorListener) {
		_pollingHelper.setCallbacks(callback,errorListener);
	}
	
	@Override
	public GeodatabaseStatusInfo execute() throws IOException, URISyntaxException {
		UserCredentials userCredentials = getCredentials();

        // The action input is always the GenerateGeodatabaseParameters passed to a constructor, so
        // the cast holds.
        GenerateGeodatabaseRequest helper = 
				new GenerateGeodatabaseRequest(
						(GenerateGeodatabaseParameters)getActionInput(),
						getServiceURL(),
						userCredentials);
        
         // submit returns the URL of the server-side job status, which serves both the accepted
         // notification and the polling below.
         String statusUrl = helper.submit();

         if (_requestAcceptedListener != null)
         {
        	 // Fired before polling starts, so the caller receives the job's status URL before any
        	 // polling result exists.
        	 GeodatabaseStatusInfo statusInfo = new GeodatabaseStatusInfo(getServiceURL(), statusUrl);
        	 // ON_OK is passed as the completion status for the accepted notification.
        	 _requestAcceptedListener.onCompletion(TaskListener.ON_OK, statusInfo);
         }
         GeodatabaseStatusInfo statusInfo =  _pollingHelper.poll(1000L,statusUrl,
        		 userCredentials,Status.PENDING,
        		 new GeodatabaseStatusPollHelper());
         // Stores the status URL on the result so a later fetch task can poll or download from it.
         statusInfo.setUpdateUrl(statusUrl);
		 return statusInfo;
	}
}
