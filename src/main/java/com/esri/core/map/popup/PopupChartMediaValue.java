/*
 * Holds the field names a chart plots and an optional normalizing field name, and reports the
 * CHART value type. Equality and hashing compare the field arrays element by element and the
 * normalizing field by value, so separately built charts with the same fields and normalizing
 * field count as equal.
 */
package com.esri.core.map.popup;

import java.util.Arrays;

/**
 * The value for a chart media.
 * 
 */
public class PopupChartMediaValue extends PopupMediaValue {
	/**
	 * setFields keeps the caller's array. equals and hashCode read its elements, so changing the
	 * array after storing this value in a hash-based collection changes its hash.
	 */
	String[] fields;
	String normalizeField;

    public PopupChartMediaValue()
    {
        super();
    }

    /**
	 * @return the fields
	 */
	public String[] getFields() {
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/**
	 * @return the normalizeField
	 */
	public String getNormalizeField() {
		return normalizeField;
	}

	/**
	 * @param normalizeField the normalizeField to set
	 */
	public void setNormalizeField(String normalizeField) {
		this.normalizeField = normalizeField;
	}

	@Override
	public PopupMediaValue.VALUE_TYPE getType()
    {
        return VALUE_TYPE.CHART;
    }

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Arrays.hashCode gives 0 for a null array and 1 for an empty one. A null fields array and
		// an empty one therefore hash differently, and Arrays.equals also treats them as unequal.
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result
				+ ((normalizeField == null) ? 0 : normalizeField.hashCode());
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
		PopupChartMediaValue other = (PopupChartMediaValue) obj;
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (normalizeField == null) {
			if (other.normalizeField != null)
				return false;
		} else if (!normalizeField.equals(other.normalizeField))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PopupChartMediaValue [Fields="
				+ Arrays.toString(fields)
				+ "]";
	}
    
}
