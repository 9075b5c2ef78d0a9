/*
 * Sends the find parameters to the map service's find resource, with credentials created for the
 * service URL. It then reads the response object and turns each element of its "results" array
 * into a FindResult, skipping other fields. Once parsing starts, the finally block closes the
 * parser on every path: a normal end, the early return, or an exception while reading.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.find.FindResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Runs a find request on a map service (url/find) and returns its results.
 */
public class FindExecutor {

	private final FindParams params;
	private final String url;
	private final UserCredentials credentials;

	public FindExecutor(FindParams params, String url, UserCredentials credentials) {
		this.params = params;
		this.url = url;
		this.credentials = credentials;
	}

	/**
	 * The results in the order the service gives them; empty when the response has none.
	 */
	public List<FindResult> execute() throws IOException {
		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(url + "/find", params.generateRequestParams(),
				ServiceCredentials.create(url, credentials));
		// Created before parsing, so a response that is not an object gives an empty list rather
		// than null.
		List<FindResult> results = new ArrayList<FindResult>();
		try {
			if (!JsonGeneratorUtil.isObjectStart(jp))
				return results;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				// A "results" value that is not an array is skipped like any other field.
				if ("results".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY)
						results.add(FindResult.fromJson(jp));
				} else {
					jp.skipChildren();
				}
			}
		} finally {
			jp.close();
		}
		return results;
	}
}
