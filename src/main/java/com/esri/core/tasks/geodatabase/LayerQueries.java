package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A list of layer queries
 */
public class LayerQueries extends ArrayList<LayerQuery> {

	private static final long serialVersionUID = 1L;

	/**
	 * Converts these LayerQueries to their Json representation
	 * 
	 * @return A simple String containing the necessary fields for this layer
	 *         query so that it can be serialized to Json
	 */
	public String toJson() {
		// create Json generator
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);

		// write the Json
		g.writeStartObject();

		// Each query writes itself as a field keyed by its layer id, so two queries for the same
		// layer produce duplicate keys in one object.
		for (LayerQuery layerQuery : this) {
			layerQuery.toJson(g);
		}

		g.writeEndObject();

		g.close();

		// return the write result
		return writer.toString();
	}

	public static LayerQueries fromJson(JsonParser parser) throws JsonParseException {
		LayerQueries result = null;
		// Returns null rather than an empty list when there is no content.
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			result = null;
		} 
		else {
			result = new LayerQueries();

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String layerId = parser.getCurrentName();
				parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				// Field names must be decimal layer ids; anything else throws
				// NumberFormatException from Integer.valueOf.
				result.add(LayerQuery.fromJson(Integer.valueOf(layerId), parser));
			}
		}

		return result;
	}
}
