/*
 * Submits a tile cache export job, reports the job URL as soon as the service accepts it, then
 * polls until the job reaches a final state. execute builds an ExportTileCacheTask from the stored
 * parameters and submits it to get a job URL. It hands that URL to the optional request-accepted
 * listener, then drives the shared PollingHelper with a TileCacheLayerStatusPollHelper. Callbacks
 * set through setStatusCallback go to that polling helper, so they must be set before execute runs
 * if they are to see progress.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.g.ExportTileCacheTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;

class RequestAndPollTileCacheTask extends ServiceTask<ExportTileCacheStatus> {

	private static final long serialVersionUID = 1L;
	/**
	 * Told once, right after submission and before polling starts, with a status that holds the
	 * service and job URLs; when null, this step is skipped.
	 */
	private TaskListener<ExportTileCacheStatus> _requestAcceptedListener;
	/**
	 * When true, the submitted job only estimates the cache size.
	 */
	private boolean _estimateSize;

	public RequestAndPollTileCacheTask(ExportTileCacheParameters parameters, String url, UserCredentials credentials) {
		super(parameters, url, credentials);
	}

	public RequestAndPollTileCacheTask(ExportTileCacheParameters parameters, String url, UserCredentials credentials,
			TaskListener<ExportTileCacheStatus> requestAcceptedListener, TaskListener<ExportTileCacheStatus> listener) {
		super(parameters, url, credentials, listener);
		_requestAcceptedListener = requestAcceptedListener;
	}

	/**
	 * Shared by every execute call on this instance; it holds the callbacks given to
	 * setStatusCallback.
	 */
	PollingHelper<TileCacheJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<TileCacheJobResource, GPJobResource.JobStatus>();

	public void setStatusCallback(ExportTileCacheStatusCallback statusCallback, CallbackListener<?> errorListener) {
		_pollingHelper.setCallbacks(statusCallback, errorListener);
	}

	public boolean isEstimateSize() {
		return _estimateSize;
	}

	public void setEstimateSize(boolean estimate) {
		_estimateSize = estimate;
	}

	@Override
	public ExportTileCacheStatus execute() throws IOException {
		String serviceUrl = getServiceURL();
		UserCredentials credentials = getCredentials();

		ExportTileCacheTask task = new ExportTileCacheTask((ExportTileCacheParameters) getActionInput(), getServiceURL(),
				credentials, new TaskListener<String>() {

					@Override
					public void onError(Throwable exception) {
						// A submission error reaches the task listener as onError, followed by an
						// ON_ERROR completion with no result.
						TaskListener<ExportTileCacheStatus> listener = getListener();
						if (listener != null) {
							listener.onError(exception);
							listener.onCompletion(TaskListener.ON_ERROR, null);
						}
					}

					@Override
					public void onCompletion(short kind, String result) {

					}
				});
		if (_estimateSize)
			task.setEstimateOnly(_estimateSize);
		String jobUrl = task.submitJob();

		if (_requestAcceptedListener != null) {
			ExportTileCacheStatus status = new ExportTileCacheStatus(getServiceURL(), jobUrl);
			_requestAcceptedListener.onCompletion(TaskListener.ON_OK, status);
		}

		// On each tick the helper looks up this job under the service URL. Polling starts from
		// NEW_JOB and stops on the first final status, and that resource becomes the returned
		// status.
		TileCacheLayerStatusPollHelper pollHelper = new TileCacheLayerStatusPollHelper(jobUrl);
		// poll the job status every 5 seconds
		TileCacheJobResource result = _pollingHelper.poll(5000L, serviceUrl, credentials,
				GPJobResource.JobStatus.NEW_JOB, pollHelper);

		return new ExportTileCacheStatus(result, getServiceURL());
	}
}
