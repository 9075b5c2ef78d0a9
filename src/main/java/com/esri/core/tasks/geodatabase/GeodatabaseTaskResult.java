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
					// The inner loop compares the outer fieldName, which is always "error" here,
					// so none of message, details or code match and every child value goes to
					// skipChildren.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						if ("message".equals(fieldName)) {
							result._message = parser.getText();

						} else if ("details".equals(fieldName)) {
							result._details = parser.getText();
						} else if ("code".equals(fieldName)) {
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
