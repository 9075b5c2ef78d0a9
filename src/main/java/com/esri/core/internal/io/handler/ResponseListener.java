package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/*
 * Interface for listening to HTTP responses.
 */
public interface ResponseListener {
	/*
	 * Return true if you want to intercept this response. Note that this will cause all processing
	 * to be cut and the request method will return null.
	 */
	public boolean onResponseInterception(HttpResponse response);
}
