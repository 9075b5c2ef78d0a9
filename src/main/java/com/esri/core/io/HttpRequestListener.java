/*
 * Callback that receives an Apache HTTP request together with its context for interception.
 */
package com.esri.core.io;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public  interface HttpRequestListener {
	void onRequestInterception(HttpRequest request, HttpContext context);
}
