package com.esri.core.map;

import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class for raster functions.
 */
public class RasterFunction implements Serializable {

	private static final String RASTER_FUNCTION_KEY = "rasterFunction";
	private static final String ARGUMENTS_KEY = "rasterFunctionArguments";
	private static final String VARIABLE_NAME_KEY = "variableName";
	private static final long serialVersionUID = 1L;

	Map<String, Object> argumentsAsMap;
	String functionName;
	String arguments;
	String variableName;

	public RasterFunction() {
	}

	/**
	 * <p>Copy constructor; constructs new instance of RasterFunction object
	 * by copying from existing one. If rasterFunction paramater is null,
	 * the new instance is empty.</p>
	 * 
	 * <p>The <code>argumentsAsMap</code> is not copied.</p>
	 * 
	 * @param rasterFunction  existing RasterFunction instance to copy from, or null.  
	 */

	public RasterFunction(RasterFunction rasterFunction) {
		// A null source leaves all fields null; argumentsAsMap is never copied, so the copy
		// serializes only the string arguments.
		if (rasterFunction != null) {
			this.functionName = rasterFunction.functionName;
			this.arguments = rasterFunction.arguments;
		    this.variableName = rasterFunction.variableName;
		}
	}

	/**
	 * Get the name of the raster function.
	 * 
	 * @return String The name of the raster function.
	 */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Set the name of the raster function.
	 * 
	 * @param functionName
	 *            The name of the raster function.
	 */
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	/**
	 * Get the arguments used for the raster function.
	 * 
	 * @return String The arguments used for the raster function.
	 */
	public String getArguments() {
		return arguments;
	}

	/**
	 * Set the arguments for the raster function.
	 * 
	 * @param arguments
	 *            The arguments used for the raster function.
	 */
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/**
	 * Get the arguments used for the raster function.
	 * 
	 * @return Map<String,Object> The arguments used for the raster function.
	 */
	public Map<String, Object> getArgumentsAsMap() {
		return argumentsAsMap;
	}

	/**
	 * Set the arguments for the raster function as a map.
	 * 
	 * @param argumentsAsMap
	 *            The arguments used for the raster function.
	 */
	public void setArgumentsAsMap(Map<String, Object> argumentsAsMap) {
		this.argumentsAsMap = argumentsAsMap;
	}

	/**
	 * Get the name of the variable used for the raster function.
	 * 
	 * @return String The name of the variable used for the raster function.
	 */
	public String getVariableName() {
		return variableName;
	}

	/**
	 * Set the name of the variable used for the raster function.
	 * 
	 * @param variableName String name of the variable used for the raster function
	 */
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	/**
	 * Create a raster function from Json
	 * 
	 * @param parser
	 *            The JsonParser
	 * @return RasterFunction
	 * @throws IOException
	 */
	public static RasterFunction fromJson(JsonParser parser)
			throws IOException {
		RasterFunction rf = null;
		// Only a START_OBJECT current token yields an instance; any other token returns null
		// without consuming input.
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			rf = new RasterFunction();
			// The loop stops at this object's END_OBJECT, so the parser is left on the closing
			// brace of the raster function.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken(); // value
				if (RASTER_FUNCTION_KEY.equals(key)) {
					// Unknown keys are skipped with skipChildren, so a nested object or array
					// under an unknown key is passed over as a whole.
					rf.functionName = parser.getText();
				} else if (ARGUMENTS_KEY.equals(key)) {
					// The arguments object is read as a whole tree and kept as its JSON text,
					// which also advances the parser past the nested value.
					rf.arguments = new ObjectMapper().readTree(parser).toString();
				} else if (VARIABLE_NAME_KEY.equals(key)) {
				    rf.variableName = parser.getText();
				} else {
					parser.skipChildren();
				}
			}
		}
		return rf;
	}

	/**
	 * Convert the instance to Json representation.
	 * 
	 * @return String
	 */
	public String toJson() {
		StringWriter w = new StringWriter();
		JsonFactory f = new MappingJsonFactory();
		JsonGenerator gen = f.createJsonGenerator(w);

		gen.writeStartObject();
		// Empty or null names are omitted rather than written as empty strings.
		if (functionName != null && functionName.length() > 0) {
			gen.writeStringField(RASTER_FUNCTION_KEY, functionName);
		}
		// A non-empty argumentsAsMap takes priority over the arguments string; both are never
		// written together.
		if ((argumentsAsMap != null) && (argumentsAsMap.size() > 0)) {
		    gen.writeFieldName(ARGUMENTS_KEY);
		    ObjectMapper mapper = new ObjectMapper();
		    mapper.writeValue(gen, argumentsAsMap);
		}
		else if (StringUtil.isNotEmpty(arguments)) {
		    gen.writeFieldName(ARGUMENTS_KEY);
		    // The string is written raw, so it must already be valid JSON or the output will be
		    // malformed.
		    gen.writeRawValue(arguments);
		}
		if (StringUtil.isNotEmpty(variableName)) {
		    gen.writeStringField(VARIABLE_NAME_KEY, variableName);
		}
		gen.writeEndObject();
		gen.close();

		return w.getBuffer().toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every field used by equals is hashed here, including argumentsAsMap, so instances built
		// from the same JSON compare equal only if their maps also match.
		result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
		result = prime * result + ((argumentsAsMap == null) ? 0 : argumentsAsMap.hashCode());
		result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
		result = prime * result + ((variableName == null) ? 0 : variableName.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RasterFunction other = (RasterFunction) obj;
		if (arguments == null) {
			if (other.arguments != null) {
				return false;
			}
		}
		else if (!arguments.equals(other.arguments)) {
			return false;
		}
		if (argumentsAsMap == null) {
			if (other.argumentsAsMap != null) {
				return false;
			}
		}
		else if (!argumentsAsMap.equals(other.argumentsAsMap)) {
			return false;
		}
		if (functionName == null) {
			if (other.functionName != null) {
				return false;
			}
		}
		else if (!functionName.equals(other.functionName)) {
			return false;
		}
		if (variableName == null) {
			if (other.variableName != null) {
				return false;
			}
		}
		else if (!variableName.equals(other.variableName)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RasterFunction [functionName=" + functionName + ", arguments="
				+ arguments + ", mapArguments=" + argumentsAsMap + ", variableName=" + variableName + "]";
	}
}
