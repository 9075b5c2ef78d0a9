package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a boolean geoprocessing parameter. Boolean value
 */
public class GPBoolean extends GPParameter {

	private static final long serialVersionUID = 1L;

	private boolean value;

	/**
	 * Constructs a GP Boolean value with the name of the parameter specified.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 */
	public GPBoolean(String paramName) {
		setParamName(paramName);
		this.dataType = "GPBoolean";
	}

	/**
	 * Constructs an empty GPBoolean value.
	 * 
	 */
	public GPBoolean() {
		// The parameter name is the empty string.
		this("");
	}

	/**
	 * @return the gp boolean value.
	 */
	public boolean getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the boolean value to set
	 */
	public void setValue(boolean value) {
		this.value = value;
	}

	/**
	 * Generates the input parameter value JSON string.
	 * 
	 * @return the value JSON string.
	 */
	@Override
	public String generateValueParams() {
		// Sent as the literal "true" or "false".
		return String.valueOf(value);
	}

	@Override
	public void fromJson(JsonParser jp) throws JsonParseException {

		// Only boolean tokens change the value. Null, string or number tokens leave it unchanged,
		// and it starts as false.
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE) {
			value = jp.getBooleanValue();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (value ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPBoolean other = (GPBoolean) obj;
		// Only the value is compared. The parameter name does not affect equality or the hash.
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GPBoolean [value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
