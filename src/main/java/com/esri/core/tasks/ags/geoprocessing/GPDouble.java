package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a double geoprocessing parameter. Double value
 */
public class GPDouble extends GPParameter {

	private static final long serialVersionUID = 1L;

	private double value;

	/**
	 * Constructs a GP Double value with the name of the parameter specified.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 */
	public GPDouble(String paramName) {
		setParamName(paramName);
		this.dataType = "GPDouble";
	}

	/**
	 * Constructs an empty GPDouble value.
	 * 
	 */
	public GPDouble() {
		this("");
	}

	/**
	 * @return the gp double value.
	 */
	public double getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the double value to set
	 */
	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Generates the input parameter value JSON string.
	 * 
	 * @return the value JSON string.
	 */
	@Override
	public String generateValueParams() {
		// Uses Double.toString, so ten million is sent as "1.0E7", and NaN or infinity is sent as
		// "NaN" or "Infinity".
		return String.valueOf(value);
	}

	@Override
	public void fromJson(JsonParser jp) throws JsonParseException {

		JsonToken token = jp.getCurrentToken();
		// Float and integer tokens are read; any other token leaves the previous value, which
		// starts as 0.0.
		if (token == JsonToken.VALUE_NUMBER_FLOAT || token == JsonToken.VALUE_NUMBER_INT) {
			value = jp.getDoubleValue();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Compares and hashes raw bits. This keeps hashCode consistent with equals: NaN equals
		// NaN, while 0.0 and -0.0 are unequal.
		temp = Double.doubleToLongBits(value);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		GPDouble other = (GPDouble) obj;
		if (Double.doubleToLongBits(value) != Double
				.doubleToLongBits(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GPDouble [value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
