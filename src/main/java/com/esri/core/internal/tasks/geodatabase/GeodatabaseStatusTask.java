/*
 * Polls a job status URL and turns the JSON reply into a GeodatabaseStatusInfo. The URL's query
 * string is moved into the request parameters, the last path segment is taken as the job id, and
 * failures raised during the request are folded into the returned info object instead of being
 * thrown.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GeodatabaseStatusTask extends ServiceTask<GeodatabaseStatusInfo> {
	private static final long serialVersionUID = 1L;

	public GeodatabaseStatusTask(String url, UserCredentials credential) {
		super(null, url, credential);
	}

	public GeodatabaseStatusTask(String url, UserCredentials credential,
			TaskListener<GeodatabaseStatusInfo> listener) {
		super(null, url, credential, listener);
	}

	@Override
	public GeodatabaseStatusInfo execute() {
		return fetchStatus();
	}

	public GeodatabaseStatusInfo fetchStatus() {
		GeodatabaseStatusInfo statusInfo = null;
		Map<String, String> reqParamMap = new HashMap<String, String>();
		// Put first, so a query parameter named f in the status URL overrides it.
		reqParamMap.put("f", "json");
		String url=getServiceURL();
		try {
			URL urlObj = new URL(url);
			String query = urlObj.getQuery();
			String jobId = null;
			String requestUrl = url;
			// Query parameters of the status URL are sent as request parameters.
			if (query != null && query.length() > 0) {
				String[] params = query.split("&");
				for (String p: params) {
					String[] keyValue = p.split("="); 
					// A parameter without an equals sign is sent with an empty string value; for
					// example, token=t&a yields token=t and a with an empty value.
					reqParamMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
				requestUrl = url.substring(0, url.indexOf('?'));
			}
			URI uri = new URI(requestUrl);
			String path = uri.getPath();
			String[] pathSegs = path.split("/");
			// Example: a request path /svc/jobs/j1 gives jobId j1.
			jobId = (pathSegs != null && pathSegs.length > 0) ? pathSegs[pathSegs.length - 1]
					: null;
			// Read the JSON response
			JsonParser parser = HttpRequestHandler.getJsonWithCredentials(requestUrl, reqParamMap,
					getServiceCredentials());
			statusInfo = GeodatabaseStatusInfo.fromJson(parser, jobId);
			// The fallback update URL is the full original URL, query string included.
			if (statusInfo.getUpdateUrl() == null)
				statusInfo.setUpdateUrl(url);
            parser.close();
		} catch (Exception e) {
			// Exceptions raised inside the try, including URL, network and parse errors, end up
			// here, so callers find errors in the returned info rather than as a thrown exception.
			statusInfo = new GeodatabaseStatusInfo(e);
		}
		return statusInfo;
	}
}
