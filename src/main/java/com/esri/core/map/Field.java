package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes a field: its name, alias, type, editability, nullability, length
 * and domain.
 * 
 */
public class Field implements Serializable {

	/**
	 * Each type code is distinct and positive, so the -1 that toFieldType returns for an unknown
	 * name never collides with a real type. Codes follow no declaration order: Date is 50 and
	 * String is 60.
	 */
	public static final int esriFieldTypeInteger= 10;
	public static final int esriFieldTypeSmallInteger= 20;
	public static final int esriFieldTypeDouble= 30;
	public static final int esriFieldTypeSingle= 40;
	public static final int esriFieldTypeString= 60;
	public static final int esriFieldTypeDate= 50;
	public static final int esriFieldTypeGeometry= 70;
	public static final int esriFieldTypeOID= 80;
	public static final int esriFieldTypeBlob= 90;
	public static final int esriFieldTypeGlobalID= 100;
	public static final int esriFieldTypeGUID= 110;
	public static final int esriFieldTypeRaster= 120;
	public static final int esriFieldTypeXML= 130;
	
	
	/**
	 * These names are the JSON "type" values. toFieldType and toEsriFieldType pair each name with
	 * the matching code, matched exactly and case-sensitively.
	 */
	private static final String INTEGER_TYPE_NAME="esriFieldTypeInteger";
	private static final String SMALL_INTEGER_TYPE_NAME="esriFieldTypeSmallInteger";
	private static final String DOUBLE_TYPE_NAME="esriFieldTypeDouble"; 
	private static final String SINGLE_TYPE_NAME="esriFieldTypeSingle";
	private static final String STRING_TYPE_NAME="esriFieldTypeString";
	private static final String DATE_TYPE_NAME="esriFieldTypeDate";
	private static final String GEOMETRY_TYPE_NAME="esriFieldTypeGeometry";
	private static final String OID_TYPE_NAME="esriFieldTypeOID";
	private static final String BLOB_TYPE_NAME="esriFieldTypeBlob";
	private static final String GLOBAL_ID_TYPE_NAME="esriFieldTypeGlobalID"; 
	private static final String GUID_TYPE_NAME="esriFieldTypeGUID";
	private static final String RASTER_TYPE_NAME="esriFieldTypeRaster";
	private static final String XML_TYPE_NAME="esriFieldTypeXML";
	 
	private static final long serialVersionUID = 1L;
	private String name;
	private String alias;
	private String type;
	private int fieldType;
	private boolean editable;
	/**
	 * Defaults to true, so a parsed field with no "nullable" key stays nullable.
	 */
	private boolean nullable = true;
	private int length;
	private Domain domain = null;
	/**
	 * default constructor.
	 */
	public Field() {
	};

	/**
	 * Constructor. EXAMPLE: Field fld = new Field("field1", "field 1",
	 * "esriFieldTypeString", gdict);
	 * 
	 * @param name
	 *            represents the logical or field name
	 * @param alias
	 *            represents the alias made up of friendly string characters
	 *            that can be used to describe each field
	 * @param type
	 *            represents the field data type, one of the esriFieldType
	 *            names such as esriFieldTypeString or esriFieldTypeInteger
	 * @param domain
	 *            the domain of the field, may be null
	 * @throws EsriServiceException
	 *             if the name is empty or the type is unknown
	 */
	public Field(String name, String alias, String type, Domain domain) {
		this.name = name;
		// A null name fails here with NullPointerException before the empty check is reached.
		if(this.name.equals("")){
			throw new EsriServiceException("Field Name Empty Exception");
		}
		this.alias = alias;
		this.type = type;
		// The type string is kept exactly as given; only the derived code is checked.
		this.fieldType=toFieldType(type);
		
		// A null or unrecognized type maps to -1 and is rejected here, so a constructed Field
		// always carries a valid code.
		if(fieldType <0){
			throw new EsriServiceException("Invalid field type: "+type);
		}
		this.domain = domain;
		
	}
	/**
	 * Constructor. EXAMPLE: Field fld = new Field("field1", "field 1",
	 * "esriFieldTypeString");
	 * 
	 * @param name
	 *            represents the logical or field name
	 * @param alias
	 *            represents the alias made up of friendly string characters
	 *            that can be used to describe each field
	 * @param type
	 *            represents the field data type, one of the esriFieldType
	 *            names such as esriFieldTypeString or esriFieldTypeInteger
	 * 
	 */
	public Field(String name, String alias, String type) {
		// Delegates so the name and type checks apply to this constructor too.
		this(name, alias, type, null);
	}

	/**
	 * Returns the field name.
	 * 
	 * 
	 * @return The field name.
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Field [");
		if (name != null)
			builder.append("name=").append(name).append(", ");
		if (alias != null)
			builder.append("alias=").append(alias).append(", ");
		if (type != null)
			builder.append("type=").append(type).append(", ");
		builder.append("type_int=").append(fieldType).append(", editable=").append(editable).append(", length=").append(length)
				.append(", ");
		if (domain != null)
			builder.append("domain=").append(domain);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the field alias.
	 * 
	 * 
	 * @return The field alias.
	 */
	public String getAlias() {
		return this.alias;
	}

	
	/**
	 * Returns the esriFieldTypes.
	 * 
	 * 
	 * @return The esriFieldTypes.
	 */
	public int getFieldType() {
		return this.fieldType;
	}

	/**
	 * Returns whether the field is editable.
	 * 
	 * 
	 * @return true if the field is editable.
	 */
	public boolean isEditable() {
		return this.editable;
	}
	/**
	 * Returns if the field can accept null value.
	 * 
	 * 
	 * @return whether field is allowed to accept null value.
	 */
	public boolean isNullable() {
		return this.nullable;
	}

	/**
	 * Returns the field length.
	 * 
	 * 
	 * @return The field length.
	 */
	public int getLength() {
		return this.length;
	}

	void setLength(int length) {
		this.length = length;
	}
	/**
	 * Returns the field domain.
	 * 
	 * 
	 * @return The field domain, or null.
	 */
	public Domain getDomain() {
		return this.domain;
	}

	/**
	 * Parses a json string into list of fields
	 * 
	 * @param json
	 *            json input string
	 * @return List of fields
	 * @throws JsonParseException
	 *             json parse exception
	 * 
	 */
	public static List<Field> fromJson(String json) throws JsonParseException {

		// Returns an empty list, never null, when the input does not start with an array.
		List<Field> fields = new ArrayList<Field>();
		JsonParser parser = JsonGeneratorUtil.createParser(json);
		try {
			parser.nextToken();
			JsonToken token = parser.getCurrentToken();
			if (token == JsonToken.START_ARRAY) {

				fields = new ArrayList<Field>();
				// Each element is handed over with the parser on its first token. An element that
				// is not an object adds null to the list.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Field field = fromJson(parser);
					fields.add(field);
				}
			}
		} finally {
			// Closes the parser even when parsing throws.
			parser.close();
		}
		return fields;
	}

	/**
	 * Parses a JsonParser into a single field
	 * 
	 * @param parser
	 *            Json parser
	 * @return Field, or null if the parser is not at the start of an object
	 * @throws JsonParseException
	 *             json parse exception
	 * 
	 */
	public static Field fromJson(JsonParser parser) throws JsonParseException {

		Field field = null;
		// Precondition: the parser is on START_OBJECT. The loop reads up to the matching
		// END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return field;
		}
		field = new Field();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves from the key to its value token so the getters below read the value.
			parser.nextToken();
			if ("name".equals(key)) {

				// Only the part after the last dot is kept; "a.b.field1" becomes "field1".
				field.name = stripPackage(parser.getText());
			} else if ("type".equals(key)) {

				field.type = parser.getText();
				// Unlike the constructor, an unknown type is not rejected here; the code is left
				// at -1.
				field.fieldType=toFieldType(field.type);
			} else if ("alias".equals(key)) {

				field.alias = parser.getText();
			} else if ("editable".equals(key)) {

				field.editable = parser.getBooleanValue();
			} else if ("nullable".equals(key)) {

				field.nullable = parser.getBooleanValue();
			} else if ("length".equals(key)) {

				field.length = parser.getIntValue();
			}  else if ("domain".equals(key)) {

				field.domain = Domain.fromJson(parser);
			}
		}
		return field;
	}

	/**
	 * A name with no dot comes back unchanged; a name ending in a dot becomes empty.
	 */
	private static String stripPackage(String name) {
		int lastDot = name.lastIndexOf('.');
		if (lastDot != -1) {
			name = name.substring(lastDot + 1);
		}
		return name;
	}

	/**
	 * Generates JSON for a single field
	 * 
	 * @param field
	 *            input field
	 * @return JSon string for field
	 * 
	 */
	public static String toJson(Field field) {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonGeneratorUtil.createGenerator(writer);
		jgen.writeStartObject();
		// name, alias and type are always written, even when null.
		jgen.writeStringField("name", field.name);
		jgen.writeStringField("alias", field.alias);
		jgen.writeStringField("type", field.type);

		// editable is written only when true. A reader that defaults to false, as fromJson does,
		// restores the same value.
		if (field.editable) {
			jgen.writeBooleanField("editable", field.editable);
		}

		// A length of zero or less is left out, and fromJson then leaves length at 0.
		if (field.length > 0)
			jgen.writeNumberField("length", field.length);

		if (field.domain != null) {
			jgen.writeFieldName("domain");
			// The domain is written as raw JSON produced by Domain.toJson.
			jgen.writeRawValue(Domain.toJson(field.domain));
		}

		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
	
	/**
	 * Matches exactly and case-sensitively. A null or unrecognized name gives -1.
	 */
	public static int toFieldType(String esriType){
		if(INTEGER_TYPE_NAME.equals(esriType)){
			return esriFieldTypeInteger;
		}
		else if(SMALL_INTEGER_TYPE_NAME.equals(esriType)){
			return esriFieldTypeSmallInteger;
		}
		else if(DOUBLE_TYPE_NAME.equals(esriType)){
			return esriFieldTypeDouble;
		}
		else if(SINGLE_TYPE_NAME.equals(esriType)){
			return esriFieldTypeSingle;
		}
		else if(STRING_TYPE_NAME.equals(esriType)){
			return esriFieldTypeString;
		}
		else if(DATE_TYPE_NAME.equals(esriType)){
			return esriFieldTypeDate;
		}
		else if(GEOMETRY_TYPE_NAME.equals(esriType)){
			return esriFieldTypeGeometry;
		}
		else if(OID_TYPE_NAME.equals(esriType)){
			return esriFieldTypeOID;
		}
		else if(BLOB_TYPE_NAME.equals(esriType)){
			return esriFieldTypeBlob;
		}
		else if(GLOBAL_ID_TYPE_NAME.equals(esriType)){
			return esriFieldTypeGlobalID;
		}
		else if(GUID_TYPE_NAME.equals(esriType)){
			return esriFieldTypeGUID;
		}
		else if(RASTER_TYPE_NAME.equals(esriType)){
			return esriFieldTypeRaster;
		}
		else if(XML_TYPE_NAME.equals(esriType)){
			return esriFieldTypeXML;
		}
		else
			return -1;
	}
	/**
	 * Inverse of toFieldType. An unknown code gives null.
	 */
	public static String toEsriFieldType(int esriType)
	{
		if(esriFieldTypeInteger==esriType)
		{
			return INTEGER_TYPE_NAME;
		}
		else if(esriFieldTypeSmallInteger==esriType)
		{
			return SMALL_INTEGER_TYPE_NAME;
		}
		else if(esriFieldTypeDouble==esriType)
		{
			return DOUBLE_TYPE_NAME;
		}
		else if(esriFieldTypeSingle==esriType)
		{
			return SINGLE_TYPE_NAME;
		}
		else if(esriFieldTypeString==esriType)
		{
			return STRING_TYPE_NAME;
		}
		else if(esriFieldTypeDate==esriType)
		{
			return DATE_TYPE_NAME;
		}
		else if(esriFieldTypeGeometry==esriType)
		{
			return GEOMETRY_TYPE_NAME;
		}
		else if(esriFieldTypeOID==esriType)
		{
			return OID_TYPE_NAME;
		}
		else if(esriFieldTypeBlob==esriType)
		{
			return BLOB_TYPE_NAME;
		}
		else if(esriFieldTypeGlobalID==esriType)
		{
			return GLOBAL_ID_TYPE_NAME;
		}
		else if(esriFieldTypeGUID==esriType)
		{
			return GUID_TYPE_NAME;
		}
		else if(esriFieldTypeRaster==esriType)
		{
			return RASTER_TYPE_NAME;
		}
		else if(esriFieldTypeXML==esriType)
		{
			return XML_TYPE_NAME;
		}
		return null;
	}
}
