package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a ClassificationDefinition based on unique values
 * 
 */
public class UniqueValueDefinition  extends ClassificationDefinition {
  
  private static final String UNIQUE_VALUE_FIELDS_KEY = "uniqueValueFields";
  private static final String FIELD_DELIMITER_KEY = "fieldDelimiter";
  
  private ArrayList<String> uniqueValueFields = new ArrayList<String>();
  private String fieldDelimiter = ",";

	public UniqueValueDefinition(List<String> fields) {
		super();
		this._type = "uniqueValueDef";
		// The fields are copied, so later changes to the caller's list do not affect this
		// definition.
		uniqueValueFields.addAll(fields);
	}

	public UniqueValueDefinition(JsonNode node) {
		super(node);
		
		// findValue searches the whole tree, not only the top-level keys; a non-array value is
		// ignored.
		JsonNode uvf = node.findValue(UNIQUE_VALUE_FIELDS_KEY);
		if ((uvf != null) && uvf.isArray()){
			for (JsonNode v : uvf){
				uniqueValueFields.add(v.getValueAsText());
			}
		}
		fieldDelimiter = JsonGeneratorUtil.getString(node, FIELD_DELIMITER_KEY);
	}
  
	/**
	 * Returns a list of attributes names (fields).
	 * @return A list of attribute names
	 */
  public ArrayList<String> getUniqueValueFields() {
	return uniqueValueFields;
}
  
/**
 * Sets a delimiter character to separate values from different fields when multiple fields
 * are used to obtain unique values.
 * @param delim The delimiter character.
 */
public void setFieldDelimiter(char delim){
	fieldDelimiter = String.valueOf(delim);
}

/**
 * Gets the value used to combine multiple field values when setting unique values.
 * @return The delimiter character.
 */
public char getFieldDelimiter(){
	// Only the first character is returned; an empty delimiter makes charAt throw
	// StringIndexOutOfBoundsException.
	return fieldDelimiter.charAt(0);
}
  
  @Override 
  protected void toJson(JsonGenerator writer){
  	
  	super.toJson(writer);
  	
  	// at most three fields are written
  	writer.writeArrayFieldStart(UNIQUE_VALUE_FIELDS_KEY);
  	// Fields beyond the third stay in the list but never reach the JSON.
  	for (int i = 0; i < 3 && i < uniqueValueFields.size();i++){
  		String s = uniqueValueFields.get(i);
  		writer.writeString(s);
  	}
  	
  	writer.writeEndArray();
  	
  	writer.writeStringField(FIELD_DELIMITER_KEY, fieldDelimiter);
  	
  }

@Override
public String toString() {
	// Only the first five fields are shown.
	return "UniqueValueDefinition [uniqueValueFields="
			+ (uniqueValueFields != null ? uniqueValueFields.subList(0, Math.min(uniqueValueFields.size(), 5)) : null) + ", fieldDelimiter="
			+ fieldDelimiter + "]";
}
  
  
}
