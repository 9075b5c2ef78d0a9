/*
 * Sends a query to a layer endpoint and turns the JSON reply into a FeatureResult.
 * queryFeatureResult builds the URL and picks a parser: the statistics parser when out-statistics
 * are requested, otherwise the static parseFeatureResult, which reads the top-level keys in a
 * single pass. execute delegates to queryFeatureResult.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.f.FeatureResultParser;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryFeatureResultTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public QueryFeatureResultTask(QueryInput queryInput,
			String serviceURL, com.esri.core.io.UserCredentials credentials, TaskListener<FeatureResult> tl) {
		super(queryInput, serviceURL, credentials, tl);
	}

	public QueryFeatureResultTask(QueryInput queryInput,
			String serviceURL,  com.esri.core.io.UserCredentials credentials) {
		super(queryInput, serviceURL, credentials);
	}
	
	public FeatureResult queryFeatureResult() throws JsonParseException{
		JsonParser jsonParser = null;
		try{
			// For a dynamic layer the path gains a segment, so a serviceURL ending in /0 is
			// queried at /0/dynamicLayer/query rather than /0/query.
			jsonParser = HttpRequestHandler.getJsonWithCredentials(serviceURL
					+ (((QueryInput) actionInput).isDynamicLayer() ? "/dynamicLayer"
							: "") + "/query", actionInput
							.generateRequestParams(), getServiceCredentials());

			// A non-null, non-empty out-statistics array selects FeatureResultParser; a null or
			// zero-length array falls back to parseFeatureResult, with the max allowable offset
			// cast to int.
			FeatureResult result = ((QueryInput) actionInput).getOutStatistics() != null
					&& ((QueryInput) actionInput).getOutStatistics().length > 0 ? FeatureResultParser
					.parseJson(jsonParser) : parseFeatureResult(jsonParser, false,
							(int) ((QueryInput) actionInput).getMaxAllowableOffset());

			return result;
		}finally
		{
			// The parser is closed in finally even when parsing throws; it stays null if the
			// request itself threw.
			if(jsonParser!= null)
				jsonParser.close();			
		}
	
	}


	public static FeatureResult parseFeatureResult(JsonParser jsonParser, boolean usingByteStream,  int maxallowableoffset)
			throws JsonParseException {
		SpatialReference sp = null;
		String oidFieldName = null;
		String displayFieldName = null;
		boolean exceedXferLimit = false;
		ArrayList<Feature2> features = new ArrayList<Feature2>();

		String fieldName;
		FeatureResultImpl res = null;
		List<Field> fields = new ArrayList<Field>();
		// A reply that does not open with an object yields null rather than an empty result.
		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			// invalid json content
			return res;
		}
		// Keys are handled in arrival order, so a later key sees only the spatial reference,
		// object id field name and fields read before it.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			
			if ("spatialReference".equals(fieldName)) {
				sp = SpatialReference.fromJson(jsonParser);
			} else if ("displayFieldName".equals(fieldName)) {
				displayFieldName = jsonParser.getText();
			} else if ("exceededTransferLimit".equals(fieldName)) {
				exceedXferLimit = jsonParser.getBooleanValue();
			} else if ("objectIdFieldName".equals(fieldName)) {
				oidFieldName = jsonParser.getText();
			} else if ("features".equals(fieldName)) {

				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {

					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// Each feature gets the spatial reference and object id field name as
						// known so far; both are null here if those keys come after features.
						Feature2 o = Feature2.fromJson(jsonParser, sp,oidFieldName);
						features.add(o);
					}
				}
				// Coercion sees only the fields parsed before the features key; if fields arrive
				// later, the list is still empty here.
				FeatureResultParser.coerceAttributeTypes(features, fields);
			} else if ("fields".equals(fieldName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						Field f = Field.fromJson(jsonParser);
						fields.add(f);
						// An OID-typed field replaces any objectIdFieldName read earlier.
						if (Field.esriFieldTypeOID == f.getFieldType()) {
							oidFieldName = f.getName();
						}
					}
				}
			} else if ("objectIds".equalsIgnoreCase(fieldName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						Feature2 f = new Feature2(jsonParser.getLongValue(), null, null, null);
						features.add(f);
					}
				}
			} else {
				jsonParser.skipChildren();
			}
		}
		res = new FeatureResultImpl(features, displayFieldName,
				oidFieldName, fields, exceedXferLimit);

		return res;

	}

	@Override
	public Object execute() throws JsonParseException {
		return queryFeatureResult();
	}
}
