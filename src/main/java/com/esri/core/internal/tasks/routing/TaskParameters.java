/*
 * Holds the inputs common to network analysis solves and carries them both ways: out as request
 * parameters and in from a service's JSON defaults. Outbound, generateRequestParams returns
 * getBaseParams, which writes barriers with their own toJson, string arrays comma-joined,
 * attribute parameter values through attributeParameterValuesJson and enum values by toString.
 * Inbound, a parsing loop calls readBaseField once per field with the parser on that field's
 * value, and readStringArray consumes array values. The two directions use different names for
 * several fields, such as impedance read but impedanceAttributeName sent, and outputLineType read
 * but outputLines sent.
 */
package com.esri.core.internal.tasks.routing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters shared by every network analysis solve (route, closest facility, service area):
 * barriers, cost and restriction attributes, output options. Subclasses add their own inputs to
 * the map that getBaseParams builds. Used as it is, it only holds the values.
 */
public class TaskParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	protected NAFeatures pointBarriers = null;
	protected NAFeatures polylineBarriers = null;
	protected NAFeatures polygonBarriers = null;
	// The point barrier flag, sent under its request name "returnBarriers".
	protected boolean returnBarriers = false;
	protected boolean returnPolylineBarriers = false;
	protected boolean returnPolygonBarriers = false;
	protected AttributeParameterValue[] attributeParameterValues = null;
	protected SpatialReference outputSpatialReference = null;
	protected String[] accumulateAttributeNames = null;
	protected NAOutputLine outputLineType = null;
	protected String impedance = null;
	protected String[] restrictions = null;
	protected UTurnRestriction restrictUTurns = null;
	/**
	 * Boxed so that null means unset: getBaseParams sends useHierarchy only when non-null, whereas
	 * primitive flags such as returnZ are always sent.
	 */
	protected Boolean useHierarchy = null;
	/**
	 * Precision and its units are separate nullable values, and each is sent on its own, so units
	 * can go without a precision or the reverse.
	 */
	protected Double outputGeometryPrecision = null;
	protected Unit.EsriUnit outputGeometryPrecisionUnits = null;
	protected boolean returnZ = false;

	// Compared by the subclasses' equals; nothing sets them, so they are never sent.
	protected String name = null;
	protected String[] attributeNames = null;
	protected String travelMode = null;
	protected boolean outputGeometry = false;
	protected boolean returnEmptyRoutes = false;
	protected boolean returnPolygons = false;

	public NAFeatures getPointBarriers() {
		return pointBarriers;
	}

	public void setPointBarriers(NAFeatures value) {
		pointBarriers = value;
	}

	public NAFeatures getPolylineBarriers() {
		return polylineBarriers;
	}

	public void setPolylineBarriers(NAFeatures value) {
		polylineBarriers = value;
	}

	public NAFeatures getPolygonBarriers() {
		return polygonBarriers;
	}

	public void setPolygonBarriers(NAFeatures value) {
		polygonBarriers = value;
	}

	public boolean isReturnPointBarriers() {
		return returnBarriers;
	}

	public void setReturnPointBarriers(boolean value) {
		returnBarriers = value;
	}

	public boolean isReturnPolylineBarriers() {
		return returnPolylineBarriers;
	}

	public void setReturnPolylineBarriers(boolean value) {
		returnPolylineBarriers = value;
	}

	public boolean isReturnPolygonBarriers() {
		return returnPolygonBarriers;
	}

	public void setReturnPolygonBarriers(boolean value) {
		returnPolygonBarriers = value;
	}

	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}

	public void setAttributeParameterValues(AttributeParameterValue[] value) {
		attributeParameterValues = value;
	}

	public SpatialReference getOutSpatialReference() {
		return outputSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference value) {
		outputSpatialReference = value;
	}

	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	public void setAccumulateAttributeNames(String[] value) {
		accumulateAttributeNames = value;
	}

	public NAOutputLine getOutputLines() {
		return outputLineType;
	}

	public void setOutputLines(NAOutputLine value) {
		outputLineType = value;
	}

	public String getImpedanceAttributeName() {
		return impedance;
	}

	public void setImpedanceAttributeName(String value) {
		impedance = value;
	}

	public String[] getRestrictionAttributeNames() {
		return restrictions;
	}

	public void setRestrictionAttributeNames(String[] value) {
		restrictions = value;
	}

	public UTurnRestriction getRestrictUTurns() {
		return restrictUTurns;
	}

	public void setRestrictUTurns(UTurnRestriction value) {
		restrictUTurns = value;
	}

	public Boolean getUseHierarchy() {
		return useHierarchy;
	}

	public void setUseHierarchy(Boolean value) {
		useHierarchy = value;
	}

	public Double getOutputGeometryPrecision() {
		return outputGeometryPrecision;
	}

	public void setOutputGeometryPrecision(Double value) {
		outputGeometryPrecision = value;
	}

	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return outputGeometryPrecisionUnits;
	}

	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit value) {
		outputGeometryPrecisionUnits = value;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean value) {
		returnZ = value;
	}

	/**
	 * Each subclass checks its own required inputs while it builds the request.
	 */
	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		return getBaseParams();
	}

	/**
	 * The shared request parameters, in an insertion-ordered map. The return flags are always
	 * sent; every other value only when set.
	 */
	protected Map<String, String> getBaseParams() {
		// Insertion order fixes the order of the parameters; "f" set to "json" asks for a JSON
		// response and always comes first.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// Point barriers go out under the plain name "barriers", not "pointBarriers".
		if (pointBarriers != null)
			params.put("barriers", pointBarriers.toJson());
		if (polylineBarriers != null)
			params.put("polylineBarriers", polylineBarriers.toJson());
		if (polygonBarriers != null)
			params.put("polygonBarriers", polygonBarriers.toJson());
		// The three return flags are written as "true" or "false" whatever their value, so false
		// is stated rather than left out.
		params.put("returnBarriers", Boolean.toString(returnBarriers));
		params.put("returnPolylineBarriers", Boolean.toString(returnPolylineBarriers));
		params.put("returnPolygonBarriers", Boolean.toString(returnPolygonBarriers));
		// An empty impedance name counts as unset, so no empty parameter is sent.
		if (impedance != null && impedance.length() > 0)
			params.put("impedanceAttributeName", impedance);
		// Names are joined with commas, e.g. {"Oneway", "Avoid Ferries"} becomes "Oneway,Avoid
		// Ferries".
		if (restrictions != null)
			params.put("restrictionAttributeNames", JsonGeneratorUtil.joinObjects(restrictions, ","));
		if (accumulateAttributeNames != null)
			params.put("accumulateAttributeNames", JsonGeneratorUtil.joinObjects(accumulateAttributeNames, ","));
		if (attributeParameterValues != null)
			params.put("attributeParameterValues", attributeParameterValuesJson());
		if (restrictUTurns != null)
			params.put("restrictUTurns", restrictUTurns.toString());
		if (useHierarchy != null)
			params.put("useHierarchy", useHierarchy.toString());
		if (outputLineType != null)
			params.put("outputLines", outputLineType.toString());
		// Sent under "outSR" as the spatial reference's JSON.
		if (outputSpatialReference != null)
			params.put("outSR", JsonGeneratorUtil.spatialReferenceToJson(outputSpatialReference));
		if (outputGeometryPrecision != null)
			params.put("outputGeometryPrecision", outputGeometryPrecision.toString());
		if (outputGeometryPrecisionUnits != null)
			params.put("outputGeometryPrecisionUnits", outputGeometryPrecisionUnits.toString());
		// Like the return flags, returnZ is always sent.
		params.put("returnZ", Boolean.toString(returnZ));
		return params;
	}

	/**
	 * Produces a JSON array with one object per value, each holding attributeName, parameterName
	 * and value as string fields, e.g. [{"attributeName":"Height","parameterName":"Vehicle
	 * Height","value":"3.5"}].
	 */
	private String attributeParameterValuesJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = JsonGeneratorUtil.createGenerator(writer);
		gen.writeStartArray();
		for (AttributeParameterValue value : attributeParameterValues) {
			gen.writeStartObject();
			gen.writeStringField("attributeName", value.getAttributeName());
			gen.writeStringField("parameterName", value.getParameterName());
			gen.writeStringField("value", value.getValue());
			gen.writeEndObject();
		}
		gen.writeEndArray();
		// Closing flushes the generator into the writer; reading the writer before this could miss
		// buffered text.
		gen.close();
		return writer.toString();
	}

	/**
	 * Reads the shared service defaults into this object. The parser is on the value of the field
	 * called name; returns false, having read nothing, for a field that is not a shared one.
	 */
	protected boolean readBaseField(String name, JsonParser jp) {
		// Checked once up front: a JSON null clears the matching field instead of being parsed as
		// a value.
		boolean isNull = jp.getCurrentToken() == JsonToken.VALUE_NULL;
		// Read names differ from sent ones: restrictions becomes restrictionAttributeNames and
		// outputSpatialReference becomes outSR in getBaseParams.
		if ("impedance".equals(name)) {
			impedance = isNull ? null : jp.getText();
		} else if ("restrictions".equals(name)) {
			restrictions = isNull ? null : readStringArray(jp);
		} else if ("accumulateAttributeNames".equals(name)) {
			accumulateAttributeNames = isNull ? null : readStringArray(jp);
		} else if ("restrictUTurns".equals(name)) {
			// Enum values are looked up from the text, the reverse of the toString used when
			// sending.
			restrictUTurns = isNull ? null : UTurnRestriction.get(jp.getText());
		} else if ("useHierarchy".equals(name)) {
			useHierarchy = isNull ? null : jp.getBooleanValue();
		} else if ("outputLineType".equals(name)) {
			outputLineType = isNull ? null : NAOutputLine.get(jp.getText());
		} else if ("outputSpatialReference".equals(name)) {
			outputSpatialReference = isNull ? null : SpatialReference.fromJson(jp);
		} else if ("attributeParameterValues".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
			List<AttributeParameterValue> list = new ArrayList<AttributeParameterValue>();
			// Each nextToken moves onto an element's first token for fromJson, which must leave
			// the parser on that element's last token, or the next step would land inside it.
			while (jp.nextToken() != JsonToken.END_ARRAY)
				list.add(AttributeParameterValue.fromJson(jp));
			// An empty array is stored as null, so getBaseParams then sends no
			// attributeParameterValues parameter.
			attributeParameterValues = list.isEmpty() ? null : list.toArray(new AttributeParameterValue[list.size()]);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Reads the array of strings the parser is on. Any other value is skipped and gives an empty
	 * array.
	 */
	protected static String[] readStringArray(JsonParser jp) {
		// Elements are taken with getText, so non-string scalars become their text, e.g.
		// ["Oneway", 5] gives {"Oneway", "5"}.
		List<String> list = new ArrayList<String>();
		if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY)
				list.add(jp.getText());
		} else {
			// skipChildren moves past an object so the caller's loop resumes after it; on a scalar
			// it does nothing.
			jp.skipChildren();
		}
		return list.toArray(new String[list.size()]);
	}
}
