/*
 * Reads a JSON object with "fields", "features" and "exceededTransferLimit" members into a
 * FeatureResultList. From each feature it keeps only the "attributes" map, and every other member
 * is skipped; parseJsonString just wraps a string in a parser first. coerceAttributeTypes works
 * apart from parsing: it rewrites attribute values of already-built features to match the double
 * and date field types.
 */
package com.esri.core.internal.tasks.f;

import com.esri.core.internal.tasks.ags.query.Feature2;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parses feature results (fields, feature attributes and the transfer limit flag) from JSON.
 */
public class FeatureResultParser {

	/**
	 * Parse a Json formated string.
	 * 
	 * @param s  the string to parse
	 * @return the FeaureResult attributes retrieved from the Json content
	 */
	public static FeatureResult parseJsonString(String s) {
		return FeatureResultParser.parseJson(JsonGeneratorUtil.createParser(s));
	}

	/**
	 * Parse a Json token.
	 * 
	 * @param jsonParser the parsers referencing the Json token
	 * @return the FeatureResult result retrieved from the Json content
	 */
	public static FeatureResult parseJson(JsonParser jsonParser) {

		// Stays null when isObjectStart reports false, so callers then get null rather than an
		// empty result.
		FeatureResultList results = null;
		if (JsonGeneratorUtil.isObjectStart(jsonParser)) {
			
			ArrayList<Field> fields = new ArrayList<Field>();
			ArrayList<Map<String, Object>> featuresAttributes = new ArrayList<Map<String, Object>>();
			boolean exceededTransferLimit = false;
			JsonParser parser = jsonParser;
			try {

				// Each pass reads a member name and then steps onto its value. Every branch below
				// therefore starts on the value token and must leave the parser on that value's
				// last token.
				while (parser.nextToken() != JsonToken.END_OBJECT) {

					String field = parser.getCurrentName();
					parser.nextToken();

					if ("fields".equals(field)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								fields.add(Field.fromJson(parser));
							}
						}
					} else if ("features".equals(field)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {

							while (parser.nextToken() != JsonToken.END_ARRAY) {

								// Iterates the members of one feature object. For
								// {"attributes":{"A":1},"geometry":{...}} the attributes map is
								// stored and the geometry subtree is skipped.
								while (parser.nextToken() != JsonToken.END_OBJECT) {

									field = parser.getCurrentName();
									parser.nextToken();

									if ("attributes".equals(field)) {
										Map<String,Object> attributes = new LinkedHashMap<String, Object>();
										JsonGeneratorUtil.readMapFields(parser, attributes);
										featuresAttributes.add(attributes);

									} else {
										parser.skipChildren();

									}
								}
							}
						}

					} else if ("exceededTransferLimit".equals(field)) {
						exceededTransferLimit = parser.getBooleanValue();
					} else {
						parser.skipChildren();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			results = new FeatureResultList(featuresAttributes, fields,
					exceededTransferLimit);
		}

		return results;
	}

	public static void coerceAttributeTypes(ArrayList<Feature2> features,
			List<Field> fields) {
		if (features != null && features.size() > 0 && fields != null) {
			for (Field field : fields) {
				if (field.getFieldType() == Field.esriFieldTypeDouble) {
					String name = field.getName();
					for (Feature f : features) {
						Object value = f.getAttributeValue(name);
						// A String "3.5" becomes Double 3.5 and an Integer 3 becomes Double 3.0.
						// new Double throws NumberFormatException on non-numeric text.
						if (value != null && !(value instanceof Double)) {
							f.getAttributes().put(name,
									new Double(value.toString()));
						}
					}
				} else if (field.getFieldType() == Field.esriFieldTypeDate) {
					{
						String name = field.getName();
						for (Feature f : features) {
							Object value = f.getAttributeValue(name);
							// Integer date values, e.g. 1000, are widened to Long 1000. Values
							// already Long, or of any other type, are left unchanged.
							if (value != null && value instanceof Integer) {
								f.getAttributes().put(name,
										new Long(value.toString()));
							}
						}
					}
				}
			}
		}
	}
}
