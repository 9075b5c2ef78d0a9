/*
 * Holds a queried set of features (graphics, field definitions, object ids, spatial reference,
 * geometry type and field aliases) and converts it to and from feature service JSON and Java
 * serialization. fromJson fills the members while streaming a JSON object. It then normalizes
 * double and date attribute values against the field list through convertAttributeTypes, which
 * setFields also calls the first time fields are set. getObjectIds derives ids from graphic
 * attributes when none were read. Field aliases are left out of default serialization and are
 * written and read by hand after the other members.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A <code>FeatureSet</code> is a collection of graphics and their attributes.
 */
public class FeatureSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The list of graphics.
	 */
	List<Graphic> graphics;

	/**
	 * Field definitions; when read from JSON, an entry of OID type also sets objectIdFieldName.
	 */
	List<Field> fields;

	/**
	 * The list of object IDs.
	 */
	Integer[] objectIds;

	/**
	 * Attribute key that getObjectIds uses to pull ids out of the graphics.
	 */
	String objectIdFieldName;
	/**
	 * The spatial reference of the feature set.
	 */
	SpatialReference spatialReference;

	/**
	 * The type of geometry shared by all graphics in the feature set.
	 */
	Geometry.Type geometryType;

	String displayFieldName;

	/**
	 * Transient because writeObject and readObject serialize it separately through
	 * JsonGeneratorUtil.writeMap and readMap.
	 */
	transient Map<String, Object> fieldAliases;
	
	/**
	 * Written to JSON every time, even when false.
	 */
	boolean exceededTransferLimit;


	/**
	 * Returns an array of ObjectIDs.
	 * @return ObjectIDs.
	 */
	public Integer[] getObjectIds() {
		
		// Computed only when no ids were read or derived before, and the result is cached in
		// objectIds, so graphics changed later are not reflected. Example: attributes
		// {OBJECTID=5}, {OBJECTID="7"} and a graphic with null attributes give [5], since only
		// Integer values are kept.
		if (objectIds == null && objectIdFieldName != null && graphics != null) {
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			
			for (Graphic e : graphics) {

				Map<String, Object> attributes = e.getAttributes();

				if (attributes == null) {
					continue;
				}
				
				Object o = attributes.get(objectIdFieldName);
				if (o == null) {
					continue;
				}
				else if (o instanceof Integer) {
					tempList.add((Integer)o);
				}
			}
			// An empty array is cached when no graphic has an Integer id, which stops later
			// recomputation.
			objectIds = tempList.toArray(new Integer[0]);
		}
		
		return objectIds;
	}

	/**
	 * Returns the field name that act as ObjectID field.
	 * @return Field name.
	 */
	public String getObjectIdFieldName() {
		return objectIdFieldName;
	}

	/**
	 * Whether or not the resulting feature set exceeded the transfer limit. If true, there are more features that satisfy the query.
	 * 
	 * @return True, if there are more features that were not returned due to the max results limit, otherwise false.
	 */
	public boolean isExceededTransferLimit() {
		return exceededTransferLimit;
	}

	/**
	 * Returns an array of Graphics objects.
	 * @return An array of Graphics objects.
	 */
	public Graphic[] getGraphics() {
		// Returns a fresh array on each call, so callers can't resize the list, though the Graphic
		// objects themselves are shared.
		return graphics == null ? null : graphics.toArray(new Graphic[0]);
	}

	public void setGraphics(Graphic[] graphics)
	{
		// Arrays.asList keeps a fixed-size view backed by the caller's array, so later writes to
		// that array show through here; no attribute conversion is run.
		this.graphics = Arrays.asList(graphics);
	}
	
	/**
	 * Returns the spatial reference.
	 * @return The specified spatial reference.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference)
	{
		this.spatialReference = spatialReference;
	}
	
	/**
	 * Returns the geometry type
	 *
	 * @return The geometry type
	 */
	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	/**
	 * Returns the field name that contains meaningful information.
	 * @return Field name.
	 */
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	/**
	 * Returns the list of field aliases.
	 * @return The list of field aliases.
	 */
	public Map<String, Object> getFieldAliases() {
		return fieldAliases;
	}

	/**
	 * Returns the list of field names.
	 * @return The list of field names.
	 */
	public List<Field> getFields() {
		return fields;
	}
	
	public void setFields(List<Field> fields) {
		// Attribute conversion runs only when no earlier field list exists, so the check must read
		// this.fields before the assignment below.
		if (fields != null && this.fields == null)	{
			convertAttributeTypes(this, fields);
		}
		this.fields = fields;
	}

	/**
	 * Sets the geometry type
	 * @param geometryType
	 *            Geometry type.
	 */
	void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	public static FeatureSet fromJson(JsonParser jp, int maxFeatures)
			throws JsonParseException {
		return fromJson(jp, false, maxFeatures);
	}

	/**
	 * -1 means no feature limit, and false reads each feature with JsonGeneratorUtil.readGraphic.
	 */
	public static FeatureSet fromJson(JsonParser jp)
			throws JsonParseException {
		return fromJson(jp, false, -1);
	}
	
	public static FeatureSet fromJson(JsonParser jp, boolean callFromJson) throws JsonParseException {
		return fromJson(jp, callFromJson, -1);
	}

	/**
	 * The parser must sit on the object's start, and on return it sits on the matching end. Keys
	 * may come in any order; where several set the same value, the last one read wins, as with
	 * fields and objectIdFieldName. callFromJson picks Graphic.fromJson over
	 * JsonGeneratorUtil.readGraphic for each feature.
	 */
	public static FeatureSet fromJson(JsonParser jp, boolean callFromJson, int maxFeatures) throws JsonParseException {
		FeatureSet results = new FeatureSet();

		// Returns null rather than throwing when the current token doesn't start an object.
		if (!JsonGeneratorUtil.isObjectStart(jp)) {
			//There was an error.
			return null;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if ("spatialReference".equals(name)) {
				results.spatialReference = SpatialReference.fromJson(jp);
			} else if ("exceededTransferLimit".equals(name)) {
				results.exceededTransferLimit = jp.getBooleanValue();
			} else if ("geometryType".equals(name)) {
				results.geometryType = JsonGeneratorUtil
						.geometryTypeFromName(jp.getText());
			} else if ("displayFieldName".equals(name)) {
				results.displayFieldName = jp.getText();
			} else if ("fieldAliases".equals(name)) {
				results.fieldAliases = new HashMap<String, Object>();			
				JsonGeneratorUtil.readMapFields(jp, results.fieldAliases);
			} else if ("features".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					results.graphics = new ArrayList<Graphic>();

					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Features beyond maxFeatures are skipped but still consumed: with
						// maxFeatures 2 and five features, the first two are kept and three are
						// skipped, and 0 gives an empty list.
						if (maxFeatures < 0 || results.graphics.size() < maxFeatures) {
							if (callFromJson) {
								results.graphics.add(Graphic.fromJson(jp));
							} else {
								results.graphics.add(JsonGeneratorUtil.readGraphic(jp));
							}
						} else {
							jp.skipChildren();
						}
					}
				}

			} else if ("fields".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					results.fields = new ArrayList<Field>();

					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Field f = Field.fromJson(jp);
						results.fields.add(f);						 
						// If several fields are of OID type, the last one wins.
						if (Field.esriFieldTypeOID == f.getFieldType())
						    results.objectIdFieldName = f.getName();
					}
				}
			} else if ("objectIdFieldName".equals(name)) {
				results.objectIdFieldName = jp.getText();
			} else if ("objectIds".equalsIgnoreCase(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<Integer> objectIds = new ArrayList<Integer>();
					
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						objectIds.add(new Integer(jp.getIntValue()));
					}
					
					results.objectIds = objectIds.toArray(new Integer[0]);
				}
			} else {
				// skipChildren passes over the nested objects or arrays of unknown keys and leaves
				// scalars as they are.
				jp.skipChildren();
			}
		}
		// Without an explicit fieldAliases member, aliases fall back to each field's name mapped
		// to its alias.
		if (results.fieldAliases == null && results.fields != null) {
			results.fieldAliases = new HashMap<String, Object>();
			for ( final Field field : results.fields) {
				results.fieldAliases.put(field.getName(), field.getAlias());
			}
		}
		
		// Runs after all members are read because features and fields may arrive in either order.
		convertAttributeTypes(results, results.getFields());

		return results;

	}
	
	/**
	 * Changes the graphics in place. For double fields, any non-Double value is reparsed from its
	 * text, so Integer 12 or String "12" becomes 12.0, and text that isn't a number throws
	 * NumberFormatException. For date fields, only Integer values are widened to Long, as in 1000
	 * to 1000L. Other field types are left alone.
	 */
	private static void convertAttributeTypes(FeatureSet featureSet, List<Field> fields) {
		if (featureSet != null && fields != null &&
			featureSet.getGraphics() != null && featureSet.getGraphics().length > 0) {
			for (Field field : fields) {
				if (field.getFieldType() == Field.esriFieldTypeDouble) {
					String name = field.getName();
					for (Graphic graphic : featureSet.getGraphics()) {
						Object value = graphic.getAttributeValue(name);
						if (value != null && !(value instanceof Double)) {
							graphic.setAttributeValue(name, new Double(value.toString()));
						}						
					}
				} else if (field.getFieldType() == Field.esriFieldTypeDate) {
					String name = field.getName();
					for (Graphic graphic : featureSet.getGraphics()) {
						Object value = graphic.getAttributeValue(name);
						if (value != null && value instanceof Integer) {
							graphic.setAttributeValue(name, new Long(value.toString()));
						}
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// Lists at most the first three graphics, fields and object ids to keep the text short.
		return "FeatureSet [graphics="
				+ (graphics != null ? graphics.subList(0,
				Math.min(graphics.size(), 3)) : null) + ", fields="
				+ (fields != null ? fields.subList(0,
				Math.min(fields.size(), 3)) : null) + ", objectIds="
				+ (objectIds != null ? Arrays.asList(objectIds).subList(0,
				Math.min(objectIds.length, 3)) : null)
				+ ", objectIdFieldName=" + objectIdFieldName
				+ ", spatialReference=" + spatialReference + ", geometryType="
				+ geometryType + ", displayFieldName=" + displayFieldName + "]";
	}

	/**
	 * Writes members in a fixed order and omits null or empty ones, except exceededTransferLimit,
	 * which is written every time.
	 */
	static final public String toJson(FeatureSet fs) {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonGeneratorUtil.createGenerator(writer);
		try {
			jg.writeStartObject();

			if (fs.objectIdFieldName != null)
			{
				jg.writeStringField("objectIdFieldName", fs.objectIdFieldName);
			}
			
			jg.writeBooleanField("exceededTransferLimit", fs.exceededTransferLimit);
			
			if (fs.getGeometryType() != null) {
				jg.writeStringField("geometryType",
						JsonGeneratorUtil.geometryTypeName(fs.getGeometryType()));
			}
			else if(fs.graphics != null && fs.graphics.size() > 0)
			{
				// Without an explicit type, the type of the first graphic's geometry is used.
				jg.writeStringField("geometryType",
						JsonGeneratorUtil.geometryTypeName(fs.graphics.get(0).getGeometry().getType()));
			}

			SpatialReference sr = fs.getSpatialReference();

			if (sr != null) {
				jg.writeFieldName("spatialReference");
				
				jg.writeStartObject();
				// A positive wkid is preferred; otherwise the spatial reference is written by its
				// well-known text.
				if (sr.getID() > 0) {
					jg.writeNumberField("wkid", sr.getID());
				} else {
					jg.writeStringField("wkt", sr.getText());
				}
				jg.writeEndObject();
			}

			if (fs.displayFieldName != null) {
				jg.writeStringField("displayFieldName", fs.displayFieldName);
			}
			
			if (fs.fieldAliases != null && fs.fieldAliases.size() > 0) 
			{
				jg.writeFieldName("fieldAliases");
				// Values already rendered as JSON text are inserted raw, so each must be a
				// complete JSON value.
				jg.writeRawValue(JsonGeneratorUtil.toJson(fs.fieldAliases));
			}

			if (fs.fields != null && fs.fields.size() > 0) {
				jg.writeArrayFieldStart("fields");
							
				for (final Field f : fs.fields) {
					jg.writeRawValue(Field.toJson(f));
				}
				
				jg.writeEndArray();
			}
			
			if (fs.objectIds != null && fs.objectIds.length > 0) {
				jg.writeArrayFieldStart("objectIds");
				for (final Integer oid : fs.objectIds){ 
					jg.writeNumber(oid.intValue());
				}
				jg.writeEndArray();
			}
			
			if (fs.graphics != null && fs.graphics.size() > 0) {
				jg.writeArrayFieldStart("features");

				for (final Graphic g : fs.graphics) {
					// Each graphic is written with the set's spatial reference.
					jg.writeRawValue(JsonGeneratorUtil.graphicToJson(g, sr));
				}

				jg.writeEndArray();
			}

			jg.writeEndObject();
			jg.close();

		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}

		String json = writer.toString();
		return json;
	}
	
	private void writeObject(ObjectOutputStream stream)
		throws IOException {
		stream.defaultWriteObject();
		// Aliases are written after the default fields, and readObject must read them in the same
		// order.
		JsonGeneratorUtil.writeMap(stream, fieldAliases);
	}
	
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		fieldAliases = JsonGeneratorUtil.readMap(stream);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only displayFieldName, graphics, geometryType and spatialReference take part, matching
		// equals; fields, object ids, aliases and the transfer flag are ignored.
		result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
		result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a FeatureSet.
		if (getClass() != obj.getClass())
			return false;
		FeatureSet other = (FeatureSet) obj;
		if (displayFieldName == null) {
			if (other.displayFieldName != null)
				return false;
		} else if (!displayFieldName.equals(other.displayFieldName))
			return false;
		if (graphics == null) {
			if (other.graphics != null)
				return false;
		} else if (!graphics.equals(other.graphics))
			return false;
		if (geometryType == null) {
			if (other.geometryType != null)
				return false;
		} else if (!geometryType.equals(other.geometryType))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		return true;
	}

}
