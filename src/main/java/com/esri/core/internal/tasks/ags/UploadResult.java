/*
 * Parses the JSON answer of an upload into a success flag and the id of the uploaded item.
 * fromJson reads the top-level fields, takes "itemID" from inside the "item" object and skips
 * every other field, so unknown fields leave the result unchanged.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of an upload: {"success":true,"item":{"itemID":"...",...}}.
 */
public class UploadResult {

	/**
	 * Stays false when the response has no "success" field.
	 */
	private boolean successful;
	private String uploadId;

	public boolean isSuccessful() {
		return successful;
	}

	public boolean hasUploadId() {
		// An empty string counts as no id, the same as null.
		return uploadId != null && uploadId.length() > 0;
	}

	public String getUploadId() {
		return uploadId;
	}

	/**
	 * Null when the parser is not on an object.
	 */
	static UploadResult fromJson(JsonParser parser) throws IOException {
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return null;
		UploadResult result = new UploadResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Steps from the field name onto its value before the value is read or skipped.
			parser.nextToken();
			if (name.equals("success")) {
				result.successful = parser.getBooleanValue();
			} else if (name.equals("item") && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String itemField = parser.getCurrentName();
					parser.nextToken();
					if (itemField.equals("itemID")) {
						result.uploadId = parser.getText();
					} else {
						parser.skipChildren();
					}
				}
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}
}
