/*
 * Gives PollingHelper the steps for polling one tile cache job: fetch its status resource, read
 * the job status, decide whether polling is finished, and wrap a failure. Each fetch requests the
 * job's page under the task URL and parses it with TileCacheJobResource.fromJson. That parse may
 * also fetch the result URL once the job has succeeded.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

final class TileCacheLayerStatusPollHelper implements PollingHelper.StatusCallback<TileCacheJobResource, GPJobResource.JobStatus> {

	/**
	 * Appended after /jobs/ in every status request.
	 */
	private String _jobId;

	public TileCacheLayerStatusPollHelper(String jobId) {
		_jobId = jobId;
	}

	@Override
	public final TileCacheJobResource getStatusObject(String taskURL, UserCredentials credentials) throws IOException {
		return checkJobStatus(taskURL, _jobId, credentials);
	}

	@Override
	public final GPJobResource.JobStatus getStatus(TileCacheJobResource status) {
		return status.getJobStatus();
	}

	@Override
	public final boolean isComplete(GPJobResource.JobStatus status) {
		// Canceling the continuous polling once it reaches to the final state
		// like canceled, deleted, failed, succeeded, timed out
		return (GPJobResource.JobStatus.CANCELLED.equals(status) || GPJobResource.JobStatus.DELETED.equals(status)
				|| GPJobResource.JobStatus.FAILED.equals(status) || GPJobResource.JobStatus.SUCCEEDED.equals(status) || GPJobResource.JobStatus.TIMED_OUT
					.equals(status));
	}

	private TileCacheJobResource checkJobStatus(String taskURL, String jobId, UserCredentials credentials)
			throws IOException {
		// Credentials are matched to the task URL before the GET, and the parser is closed once
		// the resource is built.
		ServiceCredentials creds = ServiceCredentials.create(taskURL, credentials);
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(taskURL + "/jobs/" + jobId, null, creds);
		TileCacheJobResource status = TileCacheJobResource.fromJson(parser, taskURL, credentials);
		parser.close();
		return status;
	}

	@Override
	public final TileCacheJobResource determineFailedStatus(Exception e) {
		return new TileCacheJobResource(e);
	}

}
