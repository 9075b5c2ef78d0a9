/*
 * Base type for layer sources, which carry a LayerType and write themselves to JSON. fromJson
 * reads a JSON object and picks LayerMapSource or LayerDataSource from its "type" key.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class LayerSource {

	public static enum LayerType {
		MAPLAYER("mapLayer"), DATALAYER("dataLayer");
		
		String value;

		/**
		 * Matches without regard to case, so "MapLayer" gives MAPLAYER; any other text gives null.
		 */
		static LayerType fromString(String text) {
			LayerType result = null;
			
			if (text.equalsIgnoreCase("dataLayer")) {
				result = DATALAYER;
			}
			if (text.equalsIgnoreCase("mapLayer")) {
				result = MAPLAYER;
			}
			return result;
		}

		private LayerType(String value) {
			this.value = value;
		}

		@Override
		public final String toString() {
			return value;
		}
	}

	private LayerType type;

	void setType(LayerType type) {
		this.type = type;
	}

	public LayerSource.LayerType getType() {
		return type;
	}

	public abstract String toJson();

	public static LayerSource fromJson(JsonParser parser) throws JsonParseException {

		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		LayerSource result = null;
		// Held apart and applied after the loop, because "mapLayerId" may come before "type";
		// {"mapLayerId":3,"type":"mapLayer"} gives id 3, and a missing id leaves -1.
		int mapLayerId = -1;
		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String key = parser.getCurrentName();
			parser.nextToken();

			if ("type".equals(key)) {
				LayerType t = LayerType.fromString(parser.getText());

				// Any type other than mapLayer, including unrecognized text, yields a
				// LayerDataSource.
				if (t == LayerType.MAPLAYER) {
					result = new LayerMapSource(-1);

				} else {
					result = new LayerDataSource();
				}
			} else if ("mapLayerId".equals(key)) {
				mapLayerId = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}

		if (result != null && result instanceof LayerMapSource) {
			((LayerMapSource) result).setLayerId(mapLayerId);
		}

		// Null when no "type" key was read; every other key, including any dataSource, is skipped.
		return result;
	}

}
