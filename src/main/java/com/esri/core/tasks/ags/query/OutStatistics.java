/*
 * Describes one statistic request: the statistic type, the field it is computed on and the name of
 * the field that receives the result. toJson writes it as a JSON object, and isEmpty decides
 * whether there is anything to write. equals and hashCode both use all three fields, so equal
 * instances hash alike.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class OutStatistics {

	/**
	 * Written to JSON in lowercase, so STDDEV becomes "stddev".
	 */
	public enum Type {
		COUNT, SUM, MIN, MAX, AVG, STDDEV, VAR
	}

	Type type;
	String onStatisticField;
	String outStatisticFieldName;

	public OutStatistics(Type type, String onStatisticField,
			String outStatisticFieldName) {
		this.type = type;
		this.onStatisticField = onStatisticField;
		this.outStatisticFieldName = outStatisticFieldName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOnStatisticField() {
		return onStatisticField;
	}

	public void setOnStatisticField(String onStatisticField) {
		this.onStatisticField = onStatisticField;
	}

	public String getOutStatisticFieldName() {
		return outStatisticFieldName;
	}

	public void setOutStatisticFieldName(String outStatisticFieldName) {
		this.outStatisticFieldName = outStatisticFieldName;
	}

	/**
	 * Empty only when the type is null and both names are empty as judged by StringUtil.isEmpty.
	 * Any single set member makes it non-empty.
	 */
	public boolean isEmpty() {
		boolean result = type == null
				&& StringUtil.isEmpty(onStatisticField)
				&& StringUtil.isEmpty(outStatisticFieldName);
		return result;
	}

	public String toJson() {
		String json;

		// An empty instance yields null, not "{}".
		if (this.isEmpty()) {
			json = null;
		} else {
			StringWriter writer = new StringWriter();
			try {
				JsonGenerator generator = JsonGeneratorUtil.createGenerator(writer);
				generator.writeStartObject();

				// Each member is written only when set, so a partly filled instance produces a
				// smaller object. Locale.ENGLISH keeps the lowercasing independent of the default
				// locale.
				if (type != null)
					generator.writeStringField("statisticType",
							type.toString().toLowerCase(Locale.ENGLISH));
				if (!StringUtil.isEmpty(onStatisticField))
					generator.writeStringField("onStatisticField",
							onStatisticField);
				if (!StringUtil.isEmpty(outStatisticFieldName))
					generator.writeStringField("outStatisticFieldName",
							outStatisticFieldName);

				generator.writeEndObject();
				// Closing the generator before reading the writer makes sure all written output
				// has reached it.
				generator.close();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// For example, SUM on "POP" into "TOTAL" gives statisticType "sum", onStatisticField
			// "POP" and outStatisticFieldName "TOTAL". After a caught exception, whatever was
			// written so far is returned.
			json = writer.toString();
		}

		return json;
	}

	@Override
	public int hashCode() {
		// Combines the fields in the order onStatisticField, outStatisticFieldName, type, with
		// null counting as 0, matching the fields equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
		result = prime * result + ((outStatisticFieldName == null) ? 0 : outStatisticFieldName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		OutStatistics other = (OutStatistics) obj;
		if (onStatisticField == null) {
			if (other.onStatisticField != null)
				return false;
		} else if (!onStatisticField.equals(other.onStatisticField))
			return false;
		if (outStatisticFieldName == null) {
			if (other.outStatisticFieldName != null)
				return false;
		} else if (!outStatisticFieldName.equals(other.outStatisticFieldName))
			return false;
		// Enum constants are singletons, so reference comparison is enough.
		if (type != other.type)
			return false;
		return true;
	}

}
