/*
 * Parses one export-tiles job status response into a job id, a status and result URLs, for both
 * hosted tile services and geoprocessing jobs. fromJson reads the JSON tree once. An output object
 * marks a hosted cache, whose item id and output URLs are read straight from it; otherwise the
 * same JSON is parsed again as a GPJobResource. For a geoprocessing job that has succeeded, the
 * output URL is fetched with a separate result request, and a failure there is stored as the
 * exception instead of thrown. A resource can also just wrap an exception, for when polling fails.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class TileCacheJobResource{

	private String mJobID;
	private GPJobResource.JobStatus mJobStatus;
	/**
	 * Empty until filled; getResultUrl exposes only the first entry.
	 */
	private ArrayList<String> mResultUrls = new ArrayList<String>();
	/**
	 * Null for hosted caches, since it is parsed only when no output object is present.
	 */
	private GPJobResource mGpJobResource;
	private boolean mIsOnlineTileCache = false;
	/**
	 * Set either by the exception constructor or when the result request fails; in the second case
	 * fromJson still returns normally.
	 */
	private Exception mException;
	private String mItemId; //itemId for hosted tile cache service

	public TileCacheJobResource() {
		super();
	}

	public TileCacheJobResource(Exception e)
	{
		this.mException = e;
	}

	public static TileCacheJobResource fromJson(JsonParser jsonParser, String url, UserCredentials credentials)
			throws IOException {
		// The parser must be positioned on an object start; anything else is reported as a service
		// error.
		if (!JsonGeneratorUtil.isObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for this TileCacheJobResource.");

		TileCacheJobResource result = new TileCacheJobResource();
		JsonNode node = JsonGeneratorUtil.readTree(jsonParser);
		result.mJobID = node.get("jobId").asText();
		result.mJobStatus = GPJobResource.JobStatus.fromString(node.get("jobStatus").asText());
		
		JsonNode outputNode = node.get("output");
		if (outputNode != null && ! outputNode.isNull()) {
			// hosted tile service returns the item id and output urls directly
			result.mIsOnlineTileCache = true;
			result.mItemId = outputNode.get("itemId").asText();
			Iterator<JsonNode> elements = outputNode.get("outputUrl").getElements();
			while (elements.hasNext()) {
				result.mResultUrls.add(elements.next().asText());
			}
		}
		
		if (! result.mIsOnlineTileCache) {
			result.mGpJobResource = GPJobResource
					.fromJson(JsonGeneratorUtil.createParser(node.toString()));
		}
		if (result.mGpJobResource != null) {
			// Asynchronous task
			result.getUrlFromGpJobResource(url, credentials);
		}
		return result;
	}

	public GPJobResource.JobStatus getJobStatus() {
		return mJobStatus;
	}

	public String getResultUrl() {
		// Returns an empty string rather than null when no URL was found, for example for a job
		// that has not succeeded yet.
		return (!mResultUrls.isEmpty()) ? mResultUrls.get(0) : "";
	}

	public String getJobID() {
		return mJobID;
	}

	boolean isOnlineTileCache() {
		return mIsOnlineTileCache;
	}

	public GPJobResource getGPJobResource() {
		return mGpJobResource;
	}

	public Exception getException()
	{
		return mException;
	}

	private void getUrlFromGpJobResource(String url, UserCredentials credentials) {
		// Only a succeeded job has a result to fetch; any other status leaves the URL list empty.
		if (GPJobResource.JobStatus.SUCCEEDED.equals(mJobStatus)) {

			//Now that the job is complete, use the result task to get the output
			GPGetJobResultParameters params = new GPGetJobResultParameters(mGpJobResource, "out_service_url", false);
			// Asks the exportTiles task under the given service URL for its out_service_url
			// output; the cast below expects a string result.
			GPGetJobResultTask task = new GPGetJobResultTask(params, url+"/exportTiles", credentials);

			try {
				GPString results = (GPString)task.execute();
				mResultUrls.add(results.getValue());
			} catch (Exception gpEx) {
				mException = gpEx;
			}

		}

	}

}
