/*
 * Parses an ArcGIS server error object from a Jackson token stream into a code, a message and a
 * list of detail strings, and can join those details into one text. Instances come only from
 * fromJson, since the constructor is private.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/***
 * Represents error from ArcGIS server
 *
 */
public class ErrorInfo {
	private int code;
	private String message;
	private ArrayList<String> details;

	private ErrorInfo() {
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Each detail is followed by one space, so details ["a", "b"] give "a b " with a trailing
	 * space.
	 */
	public String getDetailsText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < details.size(); i++)
			sb.append(details.get(i)).append(" ");

		return sb.toString();
	}

	public static ErrorInfo fromJson(JsonParser jsonParser) throws JsonParseException {
		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;
		}

		ErrorInfo errorInfo = new ErrorInfo();

		// Each pass reads a field name and then moves onto its value; skipChildren under unknown
		// keys passes over a whole nested object or array, so the next pass starts at a field
		// name.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if (name.equals("code")) {
				errorInfo.code = jsonParser.getIntValue();
			} else if (name.equals("message")) {
				errorInfo.message = jsonParser.getText();
			} else if (name.equals("details")) {
				// A details value that is not an array is left unread and details is not assigned.
				if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
					continue;

				errorInfo.details = new ArrayList<String>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					errorInfo.details.add(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}

		return errorInfo;
	}
}
