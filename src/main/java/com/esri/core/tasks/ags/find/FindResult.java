package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The layer find result.
 * 
 * <p>
 * The find result can containe either the attributes and the matched field
 * name, or the geometry. The value of the found field is the match.
 * </p>
 * 
 * <p>
 * See {@link FindTask} for example of using FindResult.
 * <p>
 */
public class FindResult {

	private int _layerId;
	private String _layerName;
	private String _displayFieldName;
	private String _foundFieldName;
	private String _value;
	private Map<String, Object> _attributes;
	private Geometry.Type _geometryType;
	private Geometry _geometry;

	/**
	 * Gets the layer ID.
	 * 
	 * @return the layer ID of the result.
	 */
	public int getLayerId() {
		return _layerId;
	}

	/**
	 * Gets the layer name of the result.
	 * 
	 * @return the layer name of the result.
	 */
	public String getLayerName() {
		return _layerName;
	}

	/**
	 * Gets the display field name of the result.
	 * 
	 * @return the display field name of the result.
	 */
	public String getDisplayFieldName() {
		return _displayFieldName;
	}

	/**
	 * Gets the "foundFieldName".
	 * 
	 * @return the name of the matched field.
	 */
	public String getFoundFieldName() {
		return _foundFieldName;
	}

	/**
	 * Gets the "value".
	 * 
	 * @return the value of the matched field.
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Gets the attribute map for this feature.
	 * 
	 * @return The result feature's attributes.
	 */
	public Map<String, Object> getAttributes() {
		return _attributes;
	}

	/**
	 * Gets the geometry type of the result.
	 * 
	 * @return the geometry type of the result.
	 */
	public Geometry.Type getGeometryType() {
		return _geometryType;
	}

	/**
	 * Gets the geometry of the result.
	 * 
	 * @return the geometry of result.
	 */
	public Geometry getGeometry() {
		return _geometry;
	}

	/**
	 * Expects the parser to be on the start of a result object. If it is not, this returns null
	 * rather than throwing, and the parser is not advanced.
	 */
	public static FindResult fromJson(JsonParser parser)
			throws JsonParseException {

		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			return null;
		}

		FindResult result = new FindResult();

		// Reads key/value pairs until the object's own END_OBJECT. If a key repeats, its last
		// value wins.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name onto its value, so the branches below read the value.
			parser.nextToken();

			if ("layerId".equals(name)) {
				// If layerId is absent, the field keeps the int default 0.
				result._layerId = parser.getIntValue();
			} else if ("layerName".equals(name)) {
				result._layerName = parser.getText();
			} else if ("displayFieldName".equals(name)) {
				result._displayFieldName = parser.getText();
			} else if ("foundFieldName".equals(name)) {
				result._foundFieldName = parser.getText();
			} else if ("value".equals(name)) {
				result._value = parser.getText();
			} else if ("attributes".equals(name)) {
				// A new map is created for each attributes key, so a repeated key discards the
				// earlier map.
				result._attributes = new HashMap<String, Object>();
				JsonGeneratorUtil.readMapFields(parser, result._attributes);
			} else if ("geometryType".equals(name)) {
				result._geometryType = JsonGeneratorUtil
						.geometryTypeFromName(parser.getText());
			} else if ("geometry".equals(name)) {
				result._geometry = JsonGeneratorUtil.readGeometry(parser);
			} else {
				// Skips nested arrays and objects of unknown keys, so the loop stays at this
				// object's level.
				parser.skipChildren();
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FindResult [_layerId=");
		builder.append(_layerId);
		builder.append(", _layerName=");
		builder.append(_layerName);
		builder.append(", _displayFieldName=");
		builder.append(_displayFieldName);
		builder.append(", _foundFieldName=");
		builder.append(_foundFieldName);
		builder.append(", _value=");
		builder.append(_value);
		builder.append(", _attributes=");
		builder.append(_attributes);
		builder.append(", _geometryType=");
		builder.append(_geometryType);
		builder.append(", _geometry=");
		builder.append(_geometry);
		builder.append("]");
		return builder.toString();
	}
}
