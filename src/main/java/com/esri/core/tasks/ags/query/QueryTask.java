package com.esri.core.tasks.ags.query;

import com.esri.core.internal.tasks.ags.query.QueryFeatureSetTask;
import com.esri.core.internal.tasks.ags.query.QueryRelatedRecordsTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import java.util.Map;

import org.codehaus.jackson.JsonParseException;

/**
 * QueryTask performs operations on an ArcGIS Server map service or feature
 * service, specifically to fetch information about features and their
 * attributes, as well as retrieve the feature's geometries
 * 
 */
public class QueryTask {

	String _url;
	UserCredentials credentials;

	/**
	 * Instantiates a new QueryTask.
	 * 
	 * @param url
	 *            the URL of the map or feature service layer this task
	 *            references
	 */
	public QueryTask(String url) {
		_url = url;
	}

	/**
	 * Instantiates a new QueryTask.
	 *
	 * @param url
	 *            the URL of the map or feature service layer this task
	 *            references
	 * @param credentials
	 *            Credentials for accessing secure resource.
	 */
	public QueryTask(String url, UserCredentials credentials) {
		_url = url;
		// A copy of the credentials is kept, so later changes to the caller's object have no
		// effect here.
		this.credentials = (credentials == null ? null : credentials.getCopy());
	}

	/**
	 * Executes a query task with the given query. The result set will be
	 * returned when the call completes.
	 * 
	 * @param query
	 *            input query
	 * @return FeatureSet the resulting features retrieved for a query
	 * @throws JsonParseException
	 *             the json parse exception
	 */
	public FeatureSet execute(Query query) throws JsonParseException {

		// Each call builds a new internal task from the query's current parameters, so changes
		// made later to the query do not affect a call already made.
		QueryFeatureSetTask task = new QueryFeatureSetTask(
				query.getParams(), _url, credentials);
		return task.queryFeatureSet();
	}

	/**
	 * Executes a relationship query task with the given relationship query. The
	 * result set will be returned when the call completes.
	 * 
	 * @param query
	 *            input query
	 * @return the related feature sets, keyed by integer id
	 * @throws JsonParseException
	 *             the json parse exception
	 */
	public Map<Integer, FeatureSet> executeRelationshipQuery(
			RelationshipQuery query) throws JsonParseException {

		// The related records come back grouped by an integer key, with one feature set for each
		// key.
		QueryRelatedRecordsTask task = new QueryRelatedRecordsTask(
				query.getParams(), _url, credentials);
		return task.queryRelatedRecords();
	}

}
