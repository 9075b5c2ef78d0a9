/*
 * Takes a geodatabase status obtained earlier and returns a ServerFile pointing at the job result.
 * Unless the job is already finished, it first polls the status's update URL until the job leaves
 * the pending state. The update URL from the earlier request doubles as this task's service URL.
 * _status is replaced by the poll result, so getStatus reports the latest state after execute.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

import java.net.MalformedURLException;

class PollAndFetchGeodatabaseTask extends ServiceTask<ServerFile> {

	private PollingHelper<GeodatabaseStatusInfo, Status> _pollingHelper = new PollingHelper<GeodatabaseStatusInfo, Status>();
	private GeodatabaseStatusInfo _status = null;

	private static final long serialVersionUID = 1L;

	public PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo status, 
			UserCredentials userCredentials) {
		super(null, status.getUpdateUrl(), userCredentials);
		_status = status;
	}

	public PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo status, 
			UserCredentials userCredentials,
			TaskListener<ServerFile> listener) {
		super(null, status.getUpdateUrl(), userCredentials, listener);
		_status = status;
	}

	/**
	 * The callbacks go to the same polling helper that execute polls with.
	 */
	public void setStatusCallback(GeodatabaseStatusCallback callback,
			CallbackListener<?> errorListener) {
		_pollingHelper.setCallbacks(callback,errorListener);
	}

	public GeodatabaseStatusInfo getStatus()
	{
		return _status;
	}
	
	@Override
	public ServerFile execute() throws MalformedURLException {
		UserCredentials userCredentials = getCredentials();
		// A status that is already COMPLETED or COMPLETED_WITH_ERRORS skips polling entirely and
		// is used as it stands.
		if (!(Status.COMPLETED.equals(_status.getStatus()) || Status.COMPLETED_WITH_ERRORS.equals(_status.getStatus())))
		{
			_status = _pollingHelper.poll(1000L,
					getServiceURL(), 
					userCredentials,
					Status.PENDING,
					new GeodatabaseStatusPollHelper());
		}
		ServerFile geodatabase = null;
		// Only a plain COMPLETED status yields a file; COMPLETED_WITH_ERRORS or any other status
		// returns null. The file carries this task's credentials so the download is authenticated
		// the same way as the polling.
		if (Status.COMPLETED.equals(_status.getStatus()))
		{
			geodatabase = new ServerFile(_status.getResultUrl());
			geodatabase.setCredentials(getCredentials());
		}
		return geodatabase;
	}

}
