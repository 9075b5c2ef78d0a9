/*
 * Holds the settings of a related-records query and turns them into request parameters or into one
 * JSON object. fromRelatedQueryParameters fills a new input from the public parameters class.
 * generateRequestParams and toJSON read the same fields with the same inclusion rules, and use
 * QueryInput's helpers from this package for joining ids and writing spatial references. Inside
 * this file, the plain name ActionInput means this class; the base class with the same simple name
 * is written with its full package.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Input of a related records query (the "queryRelatedRecords" operation of a layer): the records
 * related to the given features through one relationship.
 */
public class ActionInput extends com.esri.core.internal.tasks.ActionInput {

	private static final long serialVersionUID = 1L;

	private long[] objectIds;
	/**
	 * -1 means no relationship was chosen. validate rejects it, but generateRequestParams and
	 * toJSON still send it.
	 */
	private int relationshipId = -1;
	private String[] outFields;
	private String definitionExpression;
	private boolean returnGeometry = true;
	/**
	 * Only a positive offset is sent or written.
	 */
	private double maxAllowableOffset = 0;
	private SpatialReference outSpatialReference;
	private boolean returnZ = false;
	private boolean returnM = false;
	private String geodatabaseVersion;

	public ActionInput() {
	}

	/**
	 * Copies the public values of the given parameters into a new input.
	 */
	public static ActionInput fromRelatedQueryParameters(RelatedQueryParameters parameters) {
		ActionInput input = new ActionInput();
		input.setObjectIds(parameters.getObjectIds());
		input.setRelationshipId(parameters.getRelationshipId());
		input.setOutFields(parameters.getOutFields());
		// The source's getter is spelled getDefintionExpression; its value is stored in
		// definitionExpression.
		input.setDefinitionExpression(parameters.getDefintionExpression());
		input.setReturnGeometry(parameters.isReturnGeometry());
		input.setMaxAllowableOffset(parameters.getMaxAllowableOffset());
		input.setOutSpatialReference(parameters.getOutSpatialReference());
		input.setReturnZ(parameters.isReturnZ());
		input.setReturnM(parameters.isReturnM());
		input.setGeodatabaseVersion(parameters.getGeodatabaseVersion());
		return input;
	}

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Same as getDefinitionExpression, under the name that RelatedQueryParameters calls.
	 */
	public String getDefintionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean isReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGeodatabaseVersion() {
		return geodatabaseVersion;
	}

	public void setGeodatabaseVersion(String geodatabaseVersion) {
		this.geodatabaseVersion = geodatabaseVersion;
	}

	@Override
	public boolean validate() {
		// Needs at least one object id and a relationship id of 0 or more. For example, ids {3}
		// with relationship -1 fails.
		return objectIds != null && objectIds.length > 0 && relationshipId >= 0;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so "f" comes first and the same values always give
		// the same parameter order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// QueryInput.join writes the ids comma-separated: {1, 2, 3} gives "1,2,3".
		if (objectIds != null && objectIds.length > 0)
			params.put("objectIds", QueryInput.join(objectIds));
		// Sent even when it is -1, unlike the optional values below.
		params.put("relationshipId", Integer.toString(relationshipId));
		if (outFields != null && outFields.length > 0)
			params.put("outFields", JsonGeneratorUtil.joinObjects(outFields, ","));
		if (definitionExpression != null && definitionExpression.length() > 0)
			params.put("definitionExpression", definitionExpression);
		params.put("returnGeometry", Boolean.toString(returnGeometry));
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		// Gives the bare wkid, or a JSON object with the WKT when the id is not positive.
		if (outSpatialReference != null)
			params.put("outSR", QueryInput.toSpatialReferenceParam(outSpatialReference));
		if (returnZ)
			params.put("returnZ", "true");
		if (returnM)
			params.put("returnM", "true");
		if (geodatabaseVersion != null && geodatabaseVersion.length() > 0)
			params.put("gdbVersion", geodatabaseVersion);
		return params;
	}

	/**
	 * The same values as the request, as one JSON object.
	 */
	public String toJSON() {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
			json.writeStartObject();
			// An empty id array writes no "objectIds" field, the same as null.
			if (objectIds != null && objectIds.length > 0) {
				json.writeArrayFieldStart("objectIds");
				for (long id : objectIds)
					json.writeNumber(id);
				json.writeEndArray();
			}
			// Written even when it is -1.
			json.writeNumberField("relationshipId", relationshipId);
			if (outFields != null && outFields.length > 0)
				JsonGeneratorUtil.writeStringArrayField(json, "outFields", outFields);
			if (definitionExpression != null && definitionExpression.length() > 0)
				json.writeStringField("definitionExpression", definitionExpression);
			json.writeBooleanField("returnGeometry", returnGeometry);
			if (maxAllowableOffset > 0)
				json.writeNumberField("maxAllowableOffset", maxAllowableOffset);
			if (outSpatialReference != null) {
				json.writeFieldName("outSR");
				// Written raw because spatialReferenceJson already returns an object such as
				// {"wkid":4326}; a string field would wrap it in quotes.
				json.writeRawValue(QueryInput.spatialReferenceJson(outSpatialReference));
			}
			// Unlike the request map, returnZ and returnM are written here even when false.
			json.writeBooleanField("returnZ", returnZ);
			json.writeBooleanField("returnM", returnM);
			if (geodatabaseVersion != null && geodatabaseVersion.length() > 0)
				json.writeStringField("gdbVersion", geodatabaseVersion);
			json.writeEndObject();
			// Closing flushes the generator's buffer into the writer; without it the returned
			// string could be cut short.
			json.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
}
