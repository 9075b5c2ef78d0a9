package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Task result returned by several methods in the GeodatabaseTask, such as
 * registering or unregistering Geodatabases.
 * 
 */
public class GeodatabaseTaskResult {

	private String _code = null;
	private String _message = null;
	private String _details = null;
	private boolean _succeeded = false;

	static public GeodatabaseTaskResult fromJson(JsonParser parser) throws JsonParseException {
		GeodatabaseTaskResult result = null;

		if ((parser != null ) && JsonGeneratorUtil.isObjectStart(parser)) {
			result = new GeodatabaseTaskResult();

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

				if ("error".equals(fieldName)) {
					// The inner loop reads each child field name of the error object and
					// stores message, details and code; other child values go to skipChildren.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String errorFieldName = parser.getCurrentName();
						parser.nextToken();
						if ("message".equals(errorFieldName)) {
							result._message = parser.getText();

						} else if ("details".equals(errorFieldName)) {
							// details is usually an array of strings; its texts are joined and the
							// parser ends on END_ARRAY, so the loop stays aligned.
							if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
								while (parser.nextToken() != JsonToken.END_ARRAY) {
									result._details = result._details == null ? parser.getText()
											: result._details + ", " + parser.getText();
								}
							} else {
								result._details = parser.getText();
							}
						} else if ("code".equals(errorFieldName)) {
							result._code = parser.getText();
						} else {
							parser.skipChildren();
						}
					}
				} else if ("success".equals(fieldName)) {
					// Accepts non-boolean tokens by coercion; a missing field leaves false.
					result._succeeded = parser.getValueAsBoolean();
				} else {
						parser.skipChildren();
				}
			}
		}

		return result;
	}

	public String getCode() {
		return _code;
	}

	public String getMessage() {
		return _message;
	}

	public String getDetails() {
		return _details;
	}

	/**
	 * Gives information whether task succeeded or not.
	 * 
	 * @return boolean
	 */
	public boolean succeeded() {
		return _succeeded;
	}
}
