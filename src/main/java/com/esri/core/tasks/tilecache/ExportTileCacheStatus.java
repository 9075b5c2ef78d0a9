/*
 * Tracks a tile cache export job in one of three forms: a bare service URL and job ID, a live
 * TileCacheJobResource, or a download in progress with file and byte counters. getStatus and
 * getJobID pick their source in a fixed order: download counters first, then the job resource,
 * then the stored fields. toJson and fromJson carry only the URL and job ID. A status read back
 * from JSON therefore has no job resource and reports SUBMITTED.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides information about the status of a tile cache export operation.
 */
public class ExportTileCacheStatus {

	private static final String SERVICE_URL_FIELD = "serviceUrl";
	private static final String JOB_ID_FIELD = "jobID";

	private String mServiceUrl;
	private String mJobId;
	private TileCacheJobResource mJobResource;

	private boolean _isDownloading;
	private long _filesRead;
	private long _totalFiles;
	private String _downloadFilename;
	private long _totalRead;
	private long _downloadSize;

	ExportTileCacheStatus(String serviceUrl, String jobId) {
		mServiceUrl = serviceUrl;
		mJobId = jobId;
	}

	ExportTileCacheStatus(TileCacheJobResource jobResource, String serviceUrl) {
		mJobResource = jobResource;
		mServiceUrl = serviceUrl;
	}

	/**
	 * This is the download-progress form. It sets the downloading flag so getStatus is worked out
	 * from the counters rather than the job resource, and it leaves the service URL null.
	 */
	ExportTileCacheStatus(TileCacheJobResource jobResource, long totalFilesRead, long totalFiles, String dlFilename,
			long totalBytesRead, long totalFilesize) {
		mJobResource = jobResource;

		_isDownloading = true;
		_filesRead = totalFilesRead;
		_totalFiles = totalFiles;
		_downloadFilename = dlFilename;
		_totalRead = totalBytesRead;
		_downloadSize = totalFilesize;
	}

	protected ExportTileCacheStatus() {

	}

	public GPJobResource.JobStatus getStatus() {
		GPJobResource.JobStatus state = GPJobResource.JobStatus.SUBMITTED;

		// The download counts as finished only when both counters match their totals. For example,
		// 3 of 3 files and 500 of 500 bytes gives SUCCEEDED, while 3 of 3 files and 400 of 500
		// bytes stays EXECUTING.
		if (_isDownloading) {
			state = _filesRead == _totalFiles && _totalRead == _downloadSize ? GPJobResource.JobStatus.SUCCEEDED
					: GPJobResource.JobStatus.EXECUTING;
		} else if (mJobResource != null) {
			state = mJobResource.getJobStatus();
		}

		return state;
	}

	public String getJobID() {
		String jobId = mJobId;
		// An attached job resource takes precedence over the ID given at construction.
		if (mJobResource != null) {
			jobId = mJobResource.getJobID();
		}

		return jobId;
	}

	public String getUrl() {
		return mServiceUrl;
	}

	public GPJobResource getJobResource() {
		return mJobResource.getGPJobResource();
	}

	public TileCacheJobResource getTileCacheJobResource() {
		return mJobResource;
	}

	/**
	 * @return the _isDownloading
	 */
	public boolean isDownloading() {
		return _isDownloading;
	}

	/**
	 * @return the _filesRead
	 */
	public long getTotalFilesDownloaded() {
		return _filesRead;
	}

	/**
	 * @return the _totalFiles
	 */
	public long getTotalFiles() {
		return _totalFiles;
	}

	/**
	 * @return the _downloadFilename
	 */
	public String getDownloadFilename() {
		return _downloadFilename;
	}

	/**
	 * @return the _totalRead
	 */
	public long getTotalBytesDownloaded() {
		return _totalRead;
	}

	/**
	 * @return the _downloadSize
	 */
	public long getDownloadSize() {
		return _downloadSize;
	}

	public static ExportTileCacheStatus fromJson(JsonParser jsonParser) {
		ExportTileCacheStatus status = null;

		// Returns null when the parser is not positioned at an object start.
		if (JsonGeneratorUtil.isObjectStart(jsonParser)) {
			status = new ExportTileCacheStatus();

			// Only serviceUrl and jobID are kept. skipChildren passes over any other value,
			// including nested objects or arrays, so each pass of the loop lands on the next field
			// of this object.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				jsonParser.nextToken();

				if (fieldName.equals(SERVICE_URL_FIELD)) {
					status.mServiceUrl = jsonParser.getText();
				} else if (fieldName.equals(JOB_ID_FIELD)) {
					status.mJobId = jsonParser.getText();
				} else {
					jsonParser.skipChildren();
				}
			}
		}

		return status;
	}

	public String toJson() throws IOException {
		StringWriter stringWriter = new StringWriter();
		JsonGenerator generator = JsonGeneratorUtil.createGenerator(stringWriter);

		generator.writeStartObject();

		generator.writeStringField(SERVICE_URL_FIELD, mServiceUrl);
		// Goes through getJobID so that the job resource's ID is written when one is attached.
		generator.writeStringField(JOB_ID_FIELD, getJobID());

		generator.writeEndObject();
		generator.close();

		return stringWriter.toString();
	}

}
