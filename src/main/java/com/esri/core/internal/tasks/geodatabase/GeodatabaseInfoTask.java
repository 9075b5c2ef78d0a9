package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

/**
 * Fetches the result of a finished generate job. The result JSON carries the replica id and name
 * under the same field names as a status, so it is read the way a status is.
 */
public class GeodatabaseInfoTask extends GeodatabaseStatusTask {
	private static final long serialVersionUID = 1L;

	public GeodatabaseInfoTask(String resultUrl, UserCredentials credential) {
		super(resultUrl, credential);
	}

	/**
	 * Same request and parsing as a status poll, made against the result URL given to the
	 * constructor.
	 */
	public GeodatabaseStatusInfo fetchGeodatabaseInfo() {
		return fetchStatus();
	}
}
