package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * The processing the incomplete request. This will retry SocketException if
 * SocketException is not SocketTimeoutException.
 */
class SocketRetryHandler  extends DefaultHttpRequestRetryHandler {

	/**
	 * Widens the base policy: any SocketException the base handler refused is retried while
	 * executionCount is at most getRetryCount(), e.g. retry count 3 allows attempts 1 to 3 to be
	 * retried.
	 */
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean result = super.retryRequest(exception, executionCount, context);		
		if(!result){
			if(exception instanceof SocketException){
				// executionCount starts at 1, so this is the same as executionCount <=
				// getRetryCount().
				if(executionCount < (getRetryCount() +1)){
					result = true;
				}
			}
		}

		return result;
	}
}
