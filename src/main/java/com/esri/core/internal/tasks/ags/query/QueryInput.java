/*
 * Holds the settings of a layer query and turns them into request parameters or into one JSON
 * object. fromQueryParameters copies values from the public QueryParameters. generateRequestParams
 * and toJSON read the same fields, mostly with the same inclusion rules, and the static helpers
 * for spatial references and id lists are shared with the related-query input of this package.
 * equals and hashCode compare every instance field through a single values array, so two inputs
 * with equal settings are equal.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.OutStatistics;
import com.esri.core.tasks.query.QueryParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Input of a layer query (the "query" operation of a map or feature service layer). Values left
 * unset are not sent, so the service defaults apply.
 */
public class QueryInput extends ActionInput {

	private static final long serialVersionUID = 1L;

	private String where;
	private String text;
	private Geometry geometry;
	/**
	 * Defaults to INTERSECTS and is sent as "spatialRel" only when a geometry is set.
	 */
	private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	/**
	 * Used to write the geometry's JSON, and also sent as "inSR" when set.
	 */
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	private String[] outFields;
	private long[] objectIds;
	private boolean returnGeometry = true;
	private boolean returnIdsOnly = false;
	private boolean returnZ = false;
	private boolean returnM = false;
	/**
	 * Only a positive offset is sent.
	 */
	private double maxAllowableOffset = 0;
	/**
	 * -1 means no limit; the limit is applied to the parsed response, not sent to the service.
	 */
	private int maxFeatures = -1;
	/**
	 * Field name to sort order; the values are the ASC/DESC constants of either public order enum.
	 */
	private Map<String, ? extends Enum<?>> orderByFields;
	private String[] groupByFieldsForStatistics;
	private OutStatistics[] outStatistics;
	private TimeExtent timeExtent;
	private String geodatabaseVersion;
	private DynamicLayerInfo dynamicLayerInfo;

	public QueryInput() {
	}

	/**
	 * Copies the public values of the given parameters into a new input.
	 */
	public static QueryInput fromQueryParameters(QueryParameters parameters) {
		// Only the values below are copied. Order-by fields, time extent and dynamic layer stay
		// unset unless set on the result afterwards.
		QueryInput input = new QueryInput();
		input.setWhere(parameters.getWhere());
		input.setText(parameters.getText());
		input.setGeometry(parameters.getGeometry());
		input.setSpatialRelationship(parameters.getSpatialRelationship());
		input.setInSpatialReference(parameters.getInSpatialReference());
		input.setOutSpatialReference(parameters.getOutSpatialReference());
		input.setOutFields(parameters.getOutFields());
		input.setObjectIds(parameters.getObjectIds());
		input.setReturnGeometry(parameters.isReturnGeometry());
		input.setReturnIdsOnly(parameters.isReturnIdsOnly());
		input.setReturnZ(parameters.isReturnZ());
		input.setReturnM(parameters.isReturnM());
		input.setMaxAllowableOffset(parameters.getMaxAllowableOffset());
		input.setMaxFeatures(parameters.getMaxFeatures());
		input.setGroupByFieldsForStatistics(parameters.getGroupByFieldsForStatistics());
		input.setOutStatistics(parameters.getOutStatistics());
		input.setGeodatabaseVersion(parameters.getGeodatabaseVersion());
		return input;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public SpatialReference getInSpatialReference() {
		return inSpatialReference;
	}

	public void setInSpatialReference(SpatialReference inSpatialReference) {
		this.inSpatialReference = inSpatialReference;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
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

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	/**
	 * The map comes back with the value type it was set with.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> Map<String, T> getOrderByFields() {
		// The cast is unchecked. Asking for a different enum type than was stored compiles, but
		// throws ClassCastException when a value is used as that type.
		return (Map<String, T>) orderByFields;
	}

	public void setOrderByFields(Map<String, ? extends Enum<?>> orderByFields) {
		this.orderByFields = orderByFields;
	}

	public String[] getGroupByFieldsForStatistics() {
		return groupByFieldsForStatistics;
	}

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		this.groupByFieldsForStatistics = groupByFieldsForStatistics;
	}

	public OutStatistics[] getOutStatistics() {
		return outStatistics;
	}

	public void setOutStatistics(OutStatistics[] outStatistics) {
		this.outStatistics = outStatistics;
	}

	/**
	 * Takes the statistics of the older query API; each is kept as the equal definition of the
	 * newer one.
	 */
	public void setOutStatistics(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
		// A null array stays null, and a null entry stays null at the same index.
		OutStatistics[] stats = null;
		if (outStatistics != null) {
			stats = new OutStatistics[outStatistics.length];
			for (int i = 0; i < outStatistics.length; i++) {
				com.esri.core.tasks.ags.query.OutStatistics s = outStatistics[i];
				// Types are matched by constant name, so valueOf throws IllegalArgumentException
				// if the newer Type has no constant with that name.
				if (s != null)
					stats[i] = new OutStatistics(s.getType() == null ? null : OutStatistics.Type.valueOf(s.getType()
							.name()), s.getOnStatisticField(), s.getOutStatisticFieldName());
			}
		}
		this.outStatistics = stats;
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	public String getGeodatabaseVersion() {
		return geodatabaseVersion;
	}

	public void setGeodatabaseVersion(String geodatabaseVersion) {
		this.geodatabaseVersion = geodatabaseVersion;
	}

	/**
	 * With a dynamic layer set, the query goes to the layer's "dynamicLayer" resource and the
	 * layer definition is sent along.
	 */
	public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
		this.dynamicLayerInfo = dynamicLayerInfo;
	}

	public boolean isDynamicLayer() {
		return dynamicLayerInfo != null;
	}

	@Override
	public boolean validate() {
		// No setting is required, so even a query with no where, geometry or ids passes.
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so "f" comes first and the same values always give
		// the same parameter order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// Only null is left out; an empty where string is still sent.
		if (where != null)
			params.put("where", where);
		if (text != null)
			params.put("text", text);
		if (geometry != null) {
			// The geometry's JSON is written with inSpatialReference, which may be null.
			// geometryType and spatialRel are sent only together with a geometry.
			params.put("geometry", GeometryEngine.geometryToJson(inSpatialReference, geometry));
			params.put("geometryType", JsonGeneratorUtil.geometryTypeName(geometry.getType()));
			if (spatialRelationship != null)
				params.put("spatialRel", spatialRelationship.toString());
		}
		// Sent whenever it is set, even without a geometry.
		if (inSpatialReference != null)
			params.put("inSR", toSpatialReferenceParam(inSpatialReference));
		if (objectIds != null && objectIds.length > 0)
			params.put("objectIds", join(objectIds));
		if (outFields != null && outFields.length > 0)
			params.put("outFields", JsonGeneratorUtil.joinObjects(outFields, ","));
		if (outSpatialReference != null)
			params.put("outSR", toSpatialReferenceParam(outSpatialReference));
		// Sent on every request; the other flags appear only when true.
		params.put("returnGeometry", Boolean.toString(returnGeometry));
		if (returnIdsOnly)
			params.put("returnIdsOnly", "true");
		if (returnZ)
			params.put("returnZ", "true");
		if (returnM)
			params.put("returnM", "true");
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		// Built by orderByFieldsParam, for example "NAME ASC,POP DESC".
		if (orderByFields != null && !orderByFields.isEmpty())
			params.put("orderByFields", orderByFieldsParam());
		// Comma-joined here, but written as a JSON array in toJSON.
		if (groupByFieldsForStatistics != null && groupByFieldsForStatistics.length > 0)
			params.put("groupByFieldsForStatistics", JsonGeneratorUtil.joinObjects(groupByFieldsForStatistics, ","));
		if (outStatistics != null && outStatistics.length > 0)
			params.put("outStatistics", outStatisticsJson());
		// The time value is whatever TimeExtent.toString returns.
		if (timeExtent != null)
			params.put("time", timeExtent.toString());
		if (geodatabaseVersion != null && geodatabaseVersion.length() > 0)
			params.put("gdbVersion", geodatabaseVersion);
		// The dynamic layer's JSON is sent as "layer".
		if (dynamicLayerInfo != null)
			params.put("layer", dynamicLayerInfo.toJson());
		return params;
	}

	/**
	 * The same values as the request, as one JSON object: geometry, spatial references and
	 * statistics as JSON, lists as arrays, flags as booleans.
	 */
	public String toJSON() {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
			json.writeStartObject();
			if (where != null)
				json.writeStringField("where", where);
			if (text != null)
				json.writeStringField("text", text);
			if (geometry != null) {
				json.writeFieldName("geometry");
				// Written raw because geometryToJson already returns a JSON object.
				json.writeRawValue(GeometryEngine.geometryToJson(inSpatialReference, geometry));
				json.writeStringField("geometryType", JsonGeneratorUtil.geometryTypeName(geometry.getType()));
				if (spatialRelationship != null)
					json.writeStringField("spatialRel", spatialRelationship.toString());
			}
			if (inSpatialReference != null) {
				json.writeFieldName("inSR");
				// Here a spatial reference is always a JSON object such as {"wkid":4326}, whereas
				// the request map sends a bare "4326".
				json.writeRawValue(spatialReferenceJson(inSpatialReference));
			}
			if (objectIds != null && objectIds.length > 0) {
				json.writeArrayFieldStart("objectIds");
				for (long id : objectIds)
					json.writeNumber(id);
				json.writeEndArray();
			}
			if (outFields != null && outFields.length > 0)
				JsonGeneratorUtil.writeStringArrayField(json, "outFields", outFields);
			if (outSpatialReference != null) {
				json.writeFieldName("outSR");
				json.writeRawValue(spatialReferenceJson(outSpatialReference));
			}
			// All four flags are written even when false, unlike the request map.
			json.writeBooleanField("returnGeometry", returnGeometry);
			json.writeBooleanField("returnIdsOnly", returnIdsOnly);
			json.writeBooleanField("returnZ", returnZ);
			json.writeBooleanField("returnM", returnM);
			if (maxAllowableOffset > 0)
				json.writeNumberField("maxAllowableOffset", maxAllowableOffset);
			if (orderByFields != null && !orderByFields.isEmpty())
				json.writeStringField("orderByFields", orderByFieldsParam());
			if (groupByFieldsForStatistics != null && groupByFieldsForStatistics.length > 0)
				JsonGeneratorUtil.writeStringArrayField(json, "groupByFieldsForStatistics", groupByFieldsForStatistics);
			if (outStatistics != null && outStatistics.length > 0) {
				json.writeFieldName("outStatistics");
				json.writeRawValue(outStatisticsJson());
			}
			if (timeExtent != null)
				json.writeStringField("time", timeExtent.toString());
			if (geodatabaseVersion != null && geodatabaseVersion.length() > 0)
				json.writeStringField("gdbVersion", geodatabaseVersion);
			json.writeEndObject();
			// Closing flushes the generator's buffer into the writer before the writer's text is
			// read.
			json.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * "NAME ASC,POP DESC" in the map's order.
	 */
	private String orderByFieldsParam() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ? extends Enum<?>> entry : orderByFields.entrySet()) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(entry.getKey());
			// A null sort order writes only the field name: {NAME: null, POP: DESC} gives
			// "NAME,POP DESC".
			if (entry.getValue() != null)
				sb.append(' ').append(entry.getValue().name());
		}
		return sb.toString();
	}

	/**
	 * JSON array of the statistic definitions; empty definitions are left out.
	 */
	private String outStatisticsJson() {
		StringBuilder sb = new StringBuilder("[");
		for (OutStatistics stat : outStatistics) {
			String json = stat == null ? null : stat.toJson();
			if (json != null) {
				// A length above 1 means something already follows "[", so the first definition
				// gets no leading comma. If every entry is null or yields null JSON, the result is
				// "[]".
				if (sb.length() > 1)
					sb.append(',');
				sb.append(json);
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * A spatial reference as a request parameter: its wkid, or its JSON with the WKT when it has
	 * no wkid.
	 */
	static String toSpatialReferenceParam(SpatialReference sr) {
		// For example, wkid 4326 gives "4326".
		return sr.getID() > 0 ? Integer.toString(sr.getID()) : spatialReferenceJson(sr);
	}

	static String spatialReferenceJson(SpatialReference sr) {
		// A positive id gives a hand-built {"wkid":n}. Otherwise the WKT goes through the
		// generator, which escapes any quotes in the text.
		if (sr.getID() > 0)
			return "{\"wkid\":" + sr.getID() + "}";
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
			json.writeStartObject();
			json.writeStringField("wkt", sr.getText());
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * {7, 8, 9} gives "7,8,9"; an empty array gives "".
	 */
	static String join(long[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// deepHashCode hashes array fields by content, so separate arrays with equal elements give
		// equal hashes.
		return Arrays.deepHashCode(values());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The getClass check means an instance of a subclass never equals a plain QueryInput.
		if (obj == null || getClass() != obj.getClass())
			return false;
		// deepEquals compares arrays element by element, including the long[] of object ids.
		return Arrays.deepEquals(values(), ((QueryInput) obj).values());
	}

	private Object[] values() {
		// Primitives are boxed here, so maxAllowableOffset is compared with Double.equals, under
		// which 0.0 and -0.0 differ. A new field must be added here for equals and hashCode to
		// cover it.
		return new Object[] { where, text, geometry, spatialRelationship, inSpatialReference, outSpatialReference,
				outFields, objectIds, returnGeometry, returnIdsOnly, returnZ, returnM, maxAllowableOffset,
				maxFeatures, orderByFields, groupByFieldsForStatistics, outStatistics, timeExtent,
				geodatabaseVersion, dynamicLayerInfo };
	}
}
