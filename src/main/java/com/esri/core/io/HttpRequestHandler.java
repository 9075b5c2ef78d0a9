package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpClientSettings;

/**
 * Process-wide holder of the request listener.
 */
public class HttpRequestHandler {

	HttpRequestListener requestListener;
	private static HttpRequestHandler instance;
	
	/**
	 * Lazy creation has no locking, so a first call from two threads at once may build two
	 * instances.
	 */
	public static HttpRequestHandler getInstance() {
		if (instance == null)
			instance = new HttpRequestHandler();
		return instance;
	}
	
	private HttpRequestHandler() {
		
	}
	
	/**
	 * Gets the handler to intercept the HTTP request
	 * @return Handler that intercepts HTTP requests
	 */
	public HttpRequestListener getHttpRequestListener() {
		return requestListener;
	}

	/**
	 * Installs a handler to intercept the HTTP request
	 *
	 * @param requestListener Handler that intercepts HTTP requests
	 */
	public void setHttpRequestListener(HttpRequestListener requestListener) {
		this.requestListener = requestListener;
	}

    /**
	 * Set custom additional User-Agent information.
	 */
	public void setAdditionalUserAgentInfo(String info) {
		HttpClientSettings.setUserAgentPrefix(info);
	}
}
