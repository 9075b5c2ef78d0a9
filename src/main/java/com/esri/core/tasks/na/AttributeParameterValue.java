/*
 * Holds one attribute name, parameter name and value, all as strings. An instance is filled either
 * through the constructors and setters or from a JSON object by fromJson. Equality and hashing
 * compare all three fields, and two nulls count as a match.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AttributeParameterValue {
	private String attributeName;
	private String parameterName;
	private String value;

	public AttributeParameterValue() {
		
	}
	
	public AttributeParameterValue(String attributeName, String parameterName, String value) {
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
	}
	
	/**
	 * @return the attributeName
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @param attributeName the attributeName to set
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * @return the parameterName
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * @param paramterName the parameterName to set
	 */
	public void setParamterName(String paramterName) {
		this.parameterName = paramterName;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns null unless isObjectStart accepts the current token. For each field it reads the
	 * name and then advances to the value. It stores the text of the three known names and skips
	 * any other value with its nested content. Keys that are missing leave their fields null.
	 */
	public static AttributeParameterValue fromJson(JsonParser parser) {
		AttributeParameterValue attributeParamVal = null;
		String propName;
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			return null;
		}
		attributeParamVal = new AttributeParameterValue();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			propName = parser.getCurrentName();
			// Moves from the field name to its value, so getText and skipChildren act on the value
			// rather than on the name.
			parser.nextToken();
			if ("attributeName".equals(propName))
				attributeParamVal.attributeName = parser.getText();
			else if("parameterName".equals(propName))
				attributeParamVal.parameterName = parser.getText();
			else if("value".equals(propName))
				attributeParamVal.value = parser.getText();
			else 
				parser.skipChildren();
		}
		return attributeParamVal;
	}

	/**
	 * Folds each field's hash in with multiplier 31, and a null field adds 0. When all three
	 * fields are null the result is ((1*31)*31)*31 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result
				+ ((parameterName == null) ? 0 : parameterName.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The getClass comparison means an instance of a subclass never equals an instance of this
		// class.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AttributeParameterValue other = (AttributeParameterValue) obj;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		if (parameterName == null) {
			if (other.parameterName != null)
				return false;
		} else if (!parameterName.equals(other.parameterName))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
	

}
