/*
 * Opens a raw byte stream on the task's URL with the task's credentials, re-encoding the URL
 * first; the stream is returned unread and is not closed here.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class RawStreamTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public RawStreamTask(String url, UserCredentials credential) {
		super(null, url, credential);
	}

	public RawStreamTask(String url, UserCredentials credential,
			TaskListener<InputStream> listener) {
		super(null, url, credential, listener);
	}

	@Override
	public Object execute() throws MalformedURLException, URISyntaxException {
	
		return fetchStream();
	}

	public InputStream fetchStream() throws MalformedURLException, URISyntaxException {
		String url=getServiceURL();
		URL urlObj = new URL(url);
		// The multi-argument URI constructor quotes characters that are illegal in the path and
		// query, and toASCIIString also escapes non-ASCII ones, so a space in the path becomes
		// %20; user info and fragment are dropped.
		URI encodedUrl = new URI(urlObj.getProtocol(), null,
				                         urlObj.getHost(),
				                         urlObj.getPort(), urlObj.getPath(),
				                         urlObj.getQuery(), null);
		
		return ResourceFetcher.openStream2(encodedUrl.toASCIIString(), null,
				getServiceCredentials());
	}
}
