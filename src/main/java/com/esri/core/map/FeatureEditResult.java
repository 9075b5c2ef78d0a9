/*
 * Reads one edit outcome from a feature service JSON object into a serializable value holding an
 * object id, a global id, a success flag and an optional error, exposed through getters. The
 * parser must already sit on the object's opening brace. fromJson then consumes members up to the
 * closing brace, hands the error member to FeatureEditError.fromJson and skips unknown members.
 */
package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds edit results from a feature service.
 */

public class FeatureEditResult implements Serializable {
	private static final long serialVersionUID = 1L;

	long objectId;
	
	String globalId;
	
	boolean success;
	
	FeatureEditError error;

	/**
	 * @return the objectId
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * @return the globalId
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return the error
	 */
	public FeatureEditError getError() {
		return error;
	}
	
	public static FeatureEditResult fromJson(JsonParser jp)
			throws JsonParseException {
		FeatureEditResult results = null;

		// Any other starting token yields null without advancing the parser.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			//There was an error.
			return null;
		}
		results = new FeatureEditResult();
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if ("objectId".equals(name)) {
			    try {
				    results.objectId = jp.getLongValue();
			    } catch (JsonParseException e) {
			    	// A value that can't be read as a long, such as a non-numeric string, leaves
			    	// objectId at -1 instead of failing the whole result.
			    	results.objectId = -1L;
			    }
			} else if ("globalId".equals(name)) {
				results.globalId = jp.getText();
			} else if ("success".equals(name)) {
				results.success = jp.getBooleanValue();
			} else if ("error".equals(name)) {
				results.error = FeatureEditError.fromJson(jp);
			} else {
				jp.skipChildren();
			}
		}
		
		return results;

	}
	
	@Override
	public String toString() {
		return "FeatureEditResult [objectId=" + objectId + ", globalId="
				+ globalId + ", success=" + success + ", error=" + error + "]";
	}
	
	
	

}
