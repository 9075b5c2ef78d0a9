package com.esri.core.geometry;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * JSON helpers of the geometry package.
 */
class InternalUtils {

	private InternalUtils() {
	}

	/**
	 * True when the parser is on the start of an object. A parser that has
	 * not read anything yet is first moved to its first token.
	 */
	static boolean isObjectStart(JsonParser parser) throws IOException {
		// Only a parser with no current token is advanced; a parser already on a token stays
		// there.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}
}
