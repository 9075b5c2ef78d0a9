/*
 * Runs an identify request against a map service and returns its results as an array. The
 * constructor requires and validates IdentifyParameters; identify sends them to the identify
 * endpoint and streams the JSON reply, building one IdentifyResult per element of its results
 * array.
 */
package com.esri.core.internal.tasks.identify;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.identify.IdentifyResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class IdentifyTask extends ServiceTask<IdentifyResult[]> {

	private static final long serialVersionUID = 1L;

	public IdentifyTask(IdentifyParameters actionInput, String url,
			UserCredentials credential, TaskListener<IdentifyResult[]> listener) {
		super(actionInput, url, credential, listener);
		// The null check can only run after super; validate throws on invalid input, so its return
		// value is not needed.
		if (actionInput == null)
			throw new EsriServiceException(
					"The identify task requires input parameters");
		else
			actionInput.validate();

		setActionInput(actionInput);
	}

	public IdentifyTask(IdentifyParameters actionInput, String url,
			UserCredentials credential) {
		this(actionInput, url, credential, null);
	}

	@Override
	public IdentifyResult[] execute() throws JsonParseException   {
		return identify();
	}

	public IdentifyResult[] identify() throws JsonParseException {
		ArrayList<IdentifyResult> identifyResults = new ArrayList<IdentifyResult>();

		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(
				serviceURL + "/identify", actionInput.generateRequestParams(),
				this.getServiceCredentials());

		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException(
					"Unable to parse the Identify result Response.");


		// Each pass reads a field name, advances to its value, and either consumes a results array
		// or skips the value with skipChildren, which skips a nested object or array and does
		// nothing for a scalar.
		while(parser.nextToken() != JsonToken.END_OBJECT){
			String fieldname = parser.getCurrentName();
			
			parser.nextToken();
			
			if("results".equals(fieldname)){
				
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// nextToken has placed the parser at the element's start, and fromJson reads
					// that element.
					identifyResults.add(IdentifyResult.fromJson(parser));
				}
				
			}else{
				parser.skipChildren();
			}	
		}

		parser.close();

		// A reply without a results field gives an empty array.
		return identifyResults.toArray(new IdentifyResult[0]);
	}
}
