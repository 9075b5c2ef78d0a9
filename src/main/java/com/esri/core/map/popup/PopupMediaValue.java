/*
 * Converts popup media values between JSON and its two concrete subclasses, an image value and a
 * chart value. fromJson reads one JSON object and picks the subclass from the first recognised key
 * it meets; any later key fills fields on that same instance. toJson goes the other way and writes
 * only the fields of the runtime subclass that are not null. Both methods set and read the
 * subclasses' fields directly, so those fields must stay visible within this package.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The base class for media value classes. The media type can be either image or
 * chart.
 */
public abstract class PopupMediaValue {

	/**
	 * Enum for all the supported media types.
	 */
	public enum VALUE_TYPE {

		/** Image Media Type */
		IMAGE,

		/** Chart media type */
		CHART
	}

	/**
	 * Get the media type.
	 * 
	 * @return the media type.
	 */
	public abstract VALUE_TYPE getType();

	/**
	 * Throws EsriServiceException unless JsonGeneratorUtil.isObjectStart accepts the parser's
	 * position. Returns null when the object has no recognised key, as for {} or {"title":"x"}.
	 */
	public static PopupMediaValue fromJson(JsonParser jp) {
		if (!JsonGeneratorUtil.isObjectStart(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		PopupMediaValue mediaValue = null;
		// Each pass starts on a field-name token. The loop stops at this object's own END_OBJECT
		// because nested values are either read whole or skipped.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if ("sourceURL".equals(fieldname)) {
				if (mediaValue == null)
					mediaValue = new PopupImageMediaValue();
				PopupImageMediaValue imageVal = (PopupImageMediaValue) mediaValue;
				imageVal.sourceURL = jp.getText();
			} else if ("linkURL".equals(fieldname)) {
				if (mediaValue == null)
					mediaValue = new PopupImageMediaValue();
				PopupImageMediaValue imageVal = (PopupImageMediaValue) mediaValue;
				imageVal.linkURL = jp.getText();
			} else if ("fields".equals(fieldname)) {
				if (mediaValue == null)
					mediaValue = new PopupChartMediaValue();
				PopupChartMediaValue chartVal = (PopupChartMediaValue) mediaValue;

				// For "fields":["POP","AREA"], this loop reads each string until END_ARRAY and
				// gives {"POP","AREA"}. An empty array gives a zero-length array, not null.
				ArrayList<String> fieldsList = new ArrayList<String>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					fieldsList.add(jp.getText());
				}
				chartVal.fields = fieldsList.toArray(new String[0]);
			} else if ("normalizeField".equals(fieldname)) {
				if (mediaValue == null)
					mediaValue = new PopupChartMediaValue();
				PopupChartMediaValue chartVal = (PopupChartMediaValue) mediaValue;
				chartVal.normalizeField = jp.getText();
			} else {
				// On a scalar value skipChildren does nothing. On an object or array it moves to
				// the matching end token, so nested keys are never taken for this object's keys.
				jp.skipChildren();
			}
		}

		return mediaValue;
	}

	/**
	 * With every field null, or with a subclass that is neither image nor chart, the result is
	 * just "{}".
	 */
	public String toJson() {
		StringWriter writer = new StringWriter();

		JsonGenerator jsonGenerator = JsonGeneratorUtil.createGenerator(writer);

		jsonGenerator.writeStartObject();

		if (this instanceof PopupImageMediaValue) {
			PopupImageMediaValue imageVal = (PopupImageMediaValue) this;
			if (imageVal.sourceURL != null) {
				jsonGenerator.writeStringField("sourceURL", imageVal.sourceURL);
			}
			if (imageVal.linkURL != null) {
				jsonGenerator.writeStringField("linkURL", imageVal.linkURL);
			}
		} else if (this instanceof PopupChartMediaValue) {
			PopupChartMediaValue chartVal = (PopupChartMediaValue) this;
			if (chartVal.fields != null) {
				jsonGenerator.writeArrayFieldStart("fields");
				for (String field : chartVal.fields) {
					jsonGenerator.writeString(field);
				}
				jsonGenerator.writeEndArray();
			}
			if (chartVal.normalizeField != null) {
				jsonGenerator.writeStringField("normalizeField",
						chartVal.normalizeField);
			}
		}

		jsonGenerator.writeEndObject();

		// Closing the generator flushes its buffered output into the writer, so the string must be
		// read after this call.
		jsonGenerator.close();
		return writer.toString();
	}

}
