/*
 * Sends a query to a layer endpoint and parses the JSON reply into a FeatureSet. queryFeatureSet
 * builds the URL, makes the request and parses the reply, and execute delegates to it.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class QueryFeatureSetTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public QueryFeatureSetTask(QueryInput actionInput, String serviceURL,
			com.esri.core.io.UserCredentials credentials,
			TaskListener<FeatureSet> tl) {
		super(actionInput, serviceURL, credentials, tl);
	
	}

	public QueryFeatureSetTask(QueryInput actionInput, String serviceURL,
			com.esri.core.io.UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	
	}

	public FeatureSet queryFeatureSet() throws JsonParseException{
		JsonParser jsonParser = null;
		try{
		// Both branches make the same request; only the path differs, with /dynamicLayer/query
		// used for dynamic layers and /query otherwise.
		jsonParser =  (((QueryInput) actionInput).isDynamicLayer() ? HttpRequestHandler.getJsonWithCredentials(serviceURL + "/dynamicLayer/query" , actionInput.generateRequestParams(), getServiceCredentials())		  
				: HttpRequestHandler.getJsonWithCredentials(serviceURL + "/query" , actionInput.generateRequestParams(), getServiceCredentials()));

		// maxFeatures is passed to the parser along with the response.
		return FeatureSet.fromJson(jsonParser, ((QueryInput) actionInput).getMaxFeatures());
		}finally
		{
			// Closing in finally releases the response even if parsing throws.
			if(jsonParser!= null)
				jsonParser.close();
		}
		
	}

	@Override
	public Object execute() throws JsonParseException {
		return queryFeatureSet();
	}
}
