/*
 * Runs feature queries and related-record queries against the service at _url, either blocking on
 * the caller's thread or as a task on a shared executor pool. The synchronous methods build an
 * internal request from the parameters object's package-private input plus the stored URL and
 * credentials; the asynchronous overloads wrap those same calls in a Callable and report through
 * an optional callback.
 */
package com.esri.core.tasks.query;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.ags.query.QueryFeatureResultTask;
import com.esri.core.internal.tasks.ags.query.RelatedQueryRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

public class QueryTask {
	String _url;
	UserCredentials _credentials;

	public QueryTask(String url) {
		_url = url;
	}

	public QueryTask(String url, UserCredentials credentials) {
		_url = url;
		// A null credentials argument leaves _credentials null, as the one-argument constructor
		// does.
		_credentials = (credentials == null ? null : credentials.getCopy());
	}

	public FeatureResult execute(QueryParameters param)
			throws JsonParseException {
		QueryFeatureResultTask makeQueryRequest = new QueryFeatureResultTask(
				param.getParams(), _url, _credentials);
		return makeQueryRequest.queryFeatureResult();
	}

	public Future<FeatureResult> execute(final QueryParameters query,
			final CallbackListener<FeatureResult> callback) {
		return SharedExecutors.getPool().submit(
				new Callable<FeatureResult>() {
					@Override
					public FeatureResult call() throws JsonParseException {
						FeatureResult featureSet = null;
						try {
							featureSet = execute(query);
							// The callback is skipped once the pool thread is interrupted, as
							// after cancelling the returned Future with interruption; the result
							// is still returned.
							if (!Thread.currentThread().isInterrupted()
									&& callback != null) {
								callback.onCallback(featureSet);
							}
						} catch (Exception e) {
							// This also catches exceptions thrown by onCallback itself. With a
							// callback, the failure goes to onError and the Future yields null;
							// without one, it is rethrown and surfaces from Future.get as an
							// ExecutionException.
							if (callback != null) {
								callback.onError(e);
							} else
								throw e;
						}
						return featureSet;
					}
				});
	}

	public Map<Long, FeatureResult> executeRelationshipQuery(
			RelatedQueryParameters param) throws JsonParseException {
		RelatedQueryRequest request = new RelatedQueryRequest(param.getParams(),
				_url, _credentials);
		return request.execute();
	}

	public Future<Map<Long, FeatureResult>> executeRelationshipQuery(
			final RelatedQueryParameters query,
			final CallbackListener<Map<Long, FeatureResult>> callback) {
		return SharedExecutors.getPool().submit(
				new Callable<Map<Long, FeatureResult>>() {
					@Override
					public Map<Long, FeatureResult> call()
							throws JsonParseException {
						Map<Long, FeatureResult> featureSetMap = null;
						try {
							featureSetMap = executeRelationshipQuery(query);
							if (!Thread.currentThread().isInterrupted()
									&& callback != null) {
								callback.onCallback(featureSetMap);
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
							} else
								throw e;
						}
						return featureSetMap;
					}
				});
	}
}
