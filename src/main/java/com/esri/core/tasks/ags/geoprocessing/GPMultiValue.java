package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A GPMultiValue object holds an array of GPParameter values.
 */
public class GPMultiValue<T extends GPParameter> extends GPParameter {
	 
	private static final long serialVersionUID = 1L;
	/**
	 * List of GPParameter values.
	 */
	ArrayList<T> parameters = new ArrayList<T>();

	/**
	 * Get list of GPParameters which will have the same Name and DataType.
	 *
	 * @return The list of values.
	 */
	public List<T> getValues() {
		return parameters;
	}
	
	/**
	 * Sets list of GPParameters which will have the same Name and DataType.
	 */
	public void setValues(List<T> values) {
		// An ArrayList (or null) is stored, not copied. Any other list is copied into a new
		// ArrayList.
		this.parameters = (values == null || values instanceof ArrayList) ? (ArrayList<T>) values
				: new ArrayList<T>(values);
	}
	
	public void addValue(T param) {
		this.parameters.add(param);
	}
	
	/**
	 * Create a GPMultiValue parameter.
	 *
	 * @param name
	 */
	public GPMultiValue(String name) {
		this.setParamName(name);
		// Same text as DATATYPE_GPMULTIVALUE.
		this.dataType = "GPMultiValue";		
	}

	/* (non-Javadoc)
	 * @see GPParameter#fromJson(org.codehaus.jackson.JsonParser)
	 */
	@Override
	public void fromJson(JsonParser parser) throws IOException {
		// The parser must sit on START_ARRAY. Each step moves onto an element object, and
		// createFromJson reads it up to its END_OBJECT.
		while(parser.nextToken() != JsonToken.END_ARRAY)
		{
			GPParameter param = GPParameter.createFromJson(parser);
			// The cast is unchecked because of erasure, so an element of the wrong subtype only
			// fails where it is used. A null from createFromJson is added as a null entry.
			parameters.add((T)param);
		}
	    
	}
	
	@Override
	public String generateValueParams()	throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator generator = JsonGeneratorUtil.createGenerator(w);
		generator.writeStartArray();
		for (T gpParameter : parameters) {
			// Each element's value JSON is written as a string, so it arrives escaped. For
			// example, {"a":1} becomes ["{\"a\":1}"].
			generator.writeString(gpParameter.generateValueParams());
		}
		generator.writeEndArray();
		generator.close();
		return w.toString();
	}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((parameters == null) ? 0 : parameters.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPMultiValue other = (GPMultiValue) obj;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		return true;
	}
}
