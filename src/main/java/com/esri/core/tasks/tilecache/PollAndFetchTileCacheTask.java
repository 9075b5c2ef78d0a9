/*
 * The job ID and URL come from a saved or freshly requested ExportTileCacheStatus, which lets a
 * job that was already requested be resumed. execute polls only while the saved status is not
 * complete, then builds the folder from the job's result URL. Status updates and polling errors
 * reach the callbacks given to setStatusCallback.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;

/**
 *  Polls a tile cache job until it completes and returns a ServerFolder for the result:
 *  a folder read from the result URL for offline tile caches, or a folder holding the
 *  single result file for online tile caches. Returns null if the job did not succeed.
 */
class PollAndFetchTileCacheTask extends  ServiceTask<ServerFolder> {

	private static final long serialVersionUID = 1L;

	private ExportTileCacheStatus _status = null;
	private PollingHelper<TileCacheJobResource, JobStatus> _pollingHelper = 
			new PollingHelper<TileCacheJobResource, JobStatus>();

	public PollAndFetchTileCacheTask(ExportTileCacheStatus status,
			UserCredentials credentials) {
		// The job status URL serves as this task's service URL for polling and result requests.
		super(null, status.getUrl(), credentials);
		_status = status;
	}

	public PollAndFetchTileCacheTask(ExportTileCacheStatus status,
			UserCredentials credentials,
			TaskListener<ServerFolder> listener) {
		super(null, status.getUrl(), credentials, listener);
		_status = status;
	}

	/**
	 * Must be called before execute for job updates to reach the callbacks during polling.
	 */
	public void setStatusCallback(ExportTileCacheStatusCallback callback, CallbackListener<?> errorListener)  {
		_pollingHelper.setCallbacks(callback, errorListener);
	}

	public ExportTileCacheStatus getStatus(){
		return _status;
	}

	@Override
	public ServerFolder execute() throws IOException {

		UserCredentials userCredentials = getCredentials();
		String id = _status.getJobID();
		TileCacheLayerStatusPollHelper pollHelper = new TileCacheLayerStatusPollHelper(id);

		// A status already complete, for example one restored from a recovery file, is used
		// without polling.
		if (!pollHelper.isComplete(_status.getStatus())) {
			TileCacheJobResource newStatus = _pollingHelper.poll(5000, getServiceURL(),
					userCredentials,
					JobStatus.NEW_JOB,
					pollHelper);

			// If polling returns null, the old status is kept, so a job not marked SUCCEEDED
			// yields a null folder.
			if (newStatus != null) {
				_status = new ExportTileCacheStatus(newStatus, 
						getServiceURL());
			}
		}

		ServerFolder result = null;
		if (JobStatus.SUCCEEDED.equals(_status.getStatus())) {
			TileCacheJobResource source = _status.getTileCacheJobResource();
			String resultUrl = source.getResultUrl();

			ServiceCredentials serviceCredentials = getServiceCredentials();
			if(source.isOnlineTileCache()) {
				ServerFile serverFile = new ServerFile(resultUrl);
				serverFile.setCredentials(userCredentials);
				// Wrapping the file in a folder lets callers treat both cache kinds as a
				// ServerFolder; this one reports hasFiles.
				ServerFolder temp = new ServerFolder("TileCache");
				temp.add(serverFile);
				result = temp;
			} else {
				JsonParser parser = HttpRequestHandler.getJsonWithCredentials(resultUrl, null, serviceCredentials);
				// The folder is named after the last segment of the result URL path, e.g.
				// .../results/out gives "out".
				result = ServerFolder.fromJson(parser, 
						new File(new URL(resultUrl).getPath()).getName(),
						userCredentials);
				parser.close();
			} 
		}
		return result;
	}
}
