package com.esri.core.tasks.ags.geoprocessing;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A geoprocessing parameter type used to input or output text-type data.
 */
public class GPString extends GPParameter {
	
	private static final long serialVersionUID = 1L;

	private String value;
	
	/**
	 * Constructs a GPString with the given name.
	 * @param name the name of the parameter
	 */
	public GPString(String name)
	{
		setParamName(name);
		this.dataType = "GPString";
	}
	
	/**
	 * Constructs a GPString with no name.
	 */
	public GPString()
	{
		this("");
	}
	
	
	/**
	 * Returns the value of the parameter.
	 * @return a String containing the parameter value
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Sets the value of this parameter.
	 * 
	 * @param value a string specifying the parameter value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}
	
	@Override
	public String generateValueParams()
	{
		return value;
	}
	
	@Override
	public void fromJson(JsonParser json) throws IOException
	{
		// A value that is not a JSON string, such as a number, object or array, is read as a tree
		// and kept as its JSON text.
		JsonToken token = json.getCurrentToken();
		if (token == null || token != JsonToken.VALUE_STRING)
		{
			JsonNode node = new ObjectMapper().readTree(json);
			this.value = node != null ? node.toString() : null;
			return;
		}
		
		// With a codec the string is read through a tree; without one the raw token text is used.
		if (json.getCodec() != null) {
            JsonNode tree = json.readValueAsTree();
            this.value = tree.asText();
		}
		else
			this.value = json.getText();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash depends only on the value, so it agrees with equals; the parameter name is ignored
		// by both.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a GPString.
		if (getClass() != obj.getClass())
			return false;
		GPString other = (GPString) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		return value;
	}
}
