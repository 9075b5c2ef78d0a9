/*
 * Queries the related records of features and returns a map from each source object id to its
 * related FeatureSet. parseRelatedRecords reads the top-level keys in one pass, building one set
 * per related record group. Only after the whole object has been read does it apply the spatial
 * reference, geometry type and fields to each non-null set, so these keys may appear before or
 * after the groups. execute delegates to queryRelatedRecords.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryRelatedRecordsTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public QueryRelatedRecordsTask(ActionInput actionInput, String serviceURL,
			 com.esri.core.io.UserCredentials credentials,
			TaskListener<Map<Integer, FeatureSet>> tl) {
		super(actionInput, serviceURL, credentials, tl);
	
	}

	public QueryRelatedRecordsTask(ActionInput actionInput, String serviceURL,
			 com.esri.core.io.UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	
	}

	public Map<Integer, FeatureSet> queryRelatedRecords() throws JsonParseException{
		JsonParser jsonParser = null;
		try{
		jsonParser = HttpRequestHandler.getJsonWithCredentials(
				serviceURL + "/queryRelatedRecords",
				actionInput.generateRequestParams(), getServiceCredentials());
		return parseRelatedRecords(jsonParser);
		}finally
		{
			if(jsonParser!= null)
				jsonParser.close();
		}
	}
	
	public static final  Map<Integer, FeatureSet> parseRelatedRecords(
			JsonParser jsonParser) throws JsonParseException {
		// Stays null when the reply is not an object or when no group carries an objectId, so
		// callers must handle a null map.
		Map<Integer, FeatureSet> results = null;
		Geometry.Type geotype = null;
		SpatialReference sp = null;
		List<Field> fields = null;
		String fieldName; 
		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			// invalid json content
			return results;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			
			if ("spatialReference".equals(fieldName)) {
				sp = SpatialReference.fromJson(jsonParser);
			} else if ("geometryType".equals(fieldName)) {
				geotype = JsonGeneratorUtil.geometryTypeFromName(jsonParser.getText());
			}else if("fields".equals(fieldName)){
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					fields = new ArrayList<Field>();
					
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						fields.add(Field.fromJson(jsonParser));
					}					
					
				}
				
			}else if("relatedRecordGroups".equals(fieldName)){
				
				
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {

					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// -1 marks a group with no objectId; such a group is dropped below, and so
						// is one whose objectId really is -1.
						int objId = -1;
						FeatureSet fset = null;
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							fieldName = jsonParser.getCurrentName();
							jsonParser.nextToken();

							if ("objectId".equals(fieldName)) {		
								objId =jsonParser.getIntValue();
							} else if ("relatedRecords".equals(fieldName)) {
								//parse record as feature
								if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
									ArrayList<Graphic> graphics = new ArrayList<Graphic>();

									while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
										// The set is created only once at least one related record
										// is present, so an empty relatedRecords array leaves it
										// null.
										if(fset==null)
											fset = new FeatureSet();
										
										Graphic featureStruct = JsonGeneratorUtil.readGraphic(jsonParser);
										graphics.add(featureStruct);
									}
									if(fset!=null){										
										if(graphics.size()==0){
											fset = null;
										}else
											fset.setGraphics(graphics.toArray(new Graphic[0]));
									}
								}
								
							} else {
								jsonParser.skipChildren();
							}
							
						}
						//set object id
						if(objId!=-1){
							if(results==null){
								results = new HashMap<Integer, FeatureSet>();								
							}
							// A repeated objectId replaces the earlier group's set.
							results.put(objId, fset);
						}
					}
				}
			}else {
				jsonParser.skipChildren();
			}
		}
		// Done after the loop because spatialReference, geometryType and fields may follow
		// relatedRecordGroups in the reply; null sets from empty groups are skipped.
		if(results!=null && results.size()>0){			
			for(FeatureSet fset:results.values()){
				if(fset==null)
					continue;
				fset.setSpatialReference(sp);
				FeatureUtil.updateFeatureSetGeometryType(fset, geotype);
				// Every set receives the same fields list, which is null if the reply had no
				// fields array.
				fset.setFields(fields);										
			}		
		}
		return results;
	}

	@Override
	public Object execute() throws JsonParseException {
		return queryRelatedRecords();
	}
	
	
}
