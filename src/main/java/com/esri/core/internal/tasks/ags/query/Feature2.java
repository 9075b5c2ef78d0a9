package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature read from a query response: its object id, geometry and attributes.
 */
public class Feature2 implements Feature {

	private final long id;
	private final Geometry geometry;
	private final Map<String, Object> attributes;
	private final Symbol symbol;
	/**
	 * Not final because fromJson sets it after construction; the constructor does not take it.
	 */
	private SpatialReference spatialReference;

	/**
	 * A null attribute map is replaced by an empty one, so attributes can always be added.
	 */
	public Feature2(long id, Geometry geometry, Map<String, Object> attributes, Symbol symbol) {
		this.id = id;
		this.geometry = geometry;
		this.attributes = attributes != null ? attributes : new LinkedHashMap<String, Object>();
		this.symbol = symbol;
	}

	/**
	 * Reads one feature object ({"geometry":..., "attributes":...}). The id is the value of the
	 * object id field, or -1 when that field is missing or not a number.
	 */
	public static Feature2 fromJson(JsonParser parser, SpatialReference sr, String objectIdField)
			throws IOException {
		Geometry geometry = null;
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		// When the parser is not on an object, nothing is read. The result is a feature with no
		// geometry, no attributes and id -1.
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Steps onto the value, so skipChildren skips unknown members whole.
				parser.nextToken();
				if ("geometry".equals(name)) {
					geometry = JsonGeneratorUtil.readGeometry(parser);
				} else if ("attributes".equals(name)) {
					JsonGeneratorUtil.readMapFields(parser, attributes);
				} else {
					parser.skipChildren();
				}
			}
		}
		long id = -1;
		Object oid = objectIdField == null ? null : attributes.get(objectIdField);
		// Only numeric values count, so an id sent as the string "12" leaves -1. A number such as
		// 12.0 gives 12.
		if (oid instanceof Number)
			id = ((Number) oid).longValue();
		Feature2 feature = new Feature2(id, geometry, attributes, null);
		feature.spatialReference = sr;
		return feature;
	}

	@Override
	public Object getAttributeValue(String attribute) {
		return attributes.get(attribute);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns the live map, so changes made through it show in getAttributeValue.
		return attributes;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}
}
