package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a date geoprocessing parameter. Date value
 */
public class GPDate extends GPParameter {

	private static final long serialVersionUID = 1L;

	private Date value;

	/**
	 * Constructs a GP Date value with the name of the parameter specified.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 */
	public GPDate(String paramName) {
		setParamName(paramName);
		this.dataType = "GPDate";
	}

	/**
	 * Constructs an empty GPDate value.
	 * 
	 */
	public GPDate() {
		// The parameter name is the empty string.
		this("");
	}

	/**
	 * @return the gp Date value.
	 */
	public Date getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the Date value to set
	 */
	public void setValue(Date value) {
		this.value = value;
	}

	/**
	 * Generates the input parameter value JSON string.
	 * 
	 * @return the value JSON string.
	 */
	@Override
	public String generateValueParams() {
		// Sent as epoch milliseconds, so new Date(0) becomes "0". Requires value to have been set
		// first.
		return String.valueOf(value.getTime());
	}

	@Override
	public void fromJson(JsonParser jp) throws JsonParseException {

		JsonToken token = jp.getCurrentToken();
		// Only integer tokens are read, as epoch milliseconds. Any other token leaves the previous
		// value, which starts as null.
		if (token == JsonToken.VALUE_NUMBER_INT) {
			this.value = new Date(jp.getLongValue());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null value hashes to 31. The equality check below treats two null values as equal.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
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
		GPDate other = (GPDate) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GPDate [value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
