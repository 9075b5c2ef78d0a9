/*
 * Represents an error reported by a server, built either from a caught exception or from a JSON
 * error object whose text parts are joined into one description. A JSON-built error holds no
 * stored throwable, so getThrowable makes one from the description.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerError {

	private long code;
	private String description = "";
	private Throwable throwable;

	/**
	 * Used only by fromJson; code and description come from parsed fields, and throwable stays
	 * null.
	 */
	private ServerError() {
	}

	public ServerError(Exception exception) {
		description = exception.getMessage();
		this.throwable = exception;
	}

	public ServerError(String message) {
		this(new Exception(message));
	}

	public long getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns null unless JsonGeneratorUtil.isObjectStart accepts the current token; otherwise
	 * reads fields up to the matching END_OBJECT.
	 */
	public static ServerError fromJson(JsonParser parser)
			throws JsonParseException {
		ServerError serverError = null;
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			serverError = new ServerError();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

				if (fieldName.equals("code")) {
					serverError.code = parser.getLongValue();
				} else if (fieldName.equals("description") || fieldName.equals("message")) {
					// Description, message and each details entry are appended in JSON order,
					// separated by ", ". For example, {"message":"Bad","details":["a","b"]} gives
					// "Bad, a, b".
					if (!serverError.description.isEmpty()) {
						serverError.description = serverError.description
								+ ", ";
					}
					serverError.description = serverError.description
							+ parser.getText();
				} else if (fieldName.equals("details")) {
					// Details are read only when the value is an array; each element's text is
					// appended.
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if (!serverError.description.isEmpty()) {
								serverError.description = serverError.description
										+ ", ";
							}

							serverError.description = serverError.description
									+ parser.getText();
						}
					}
				} else {
					parser.skipChildren();
				}
			}
		}

		return serverError;
	}

	public Throwable getThrowable() {
		// With no stored throwable, each call makes a new Throwable carrying the description.
		return (this.throwable != null) ? this.throwable : new Throwable(
				this.description);
	}
}
