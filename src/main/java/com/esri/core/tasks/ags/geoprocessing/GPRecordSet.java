/*
 * Record-set parameter: a list of graphics plus an exceededTransferLimit flag. For a request, the
 * graphics are written as an object with a features array. The flag is added as a separate request
 * entry after the base class's three keys. fromJson appends each parsed feature to the current
 * list and reads the flag from the response. Equality ignores the order of the graphics.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * GPRecordSet contains a group of records, held as graphics.
 */
public class GPRecordSet extends GPParameter {

	private static final long serialVersionUID = 1L;
	/**
	 * One key serves both the parsed response field and the extra request parameter.
	 */
	private static final String EXCEEDED_TRANSFER_LIMIT = "exceededTransferLimit";
	private boolean exceededTransferLimit;
	/**
	 * Starts empty, but setGraphics may store null; addGraphic and generateValueParams both allow
	 * for that.
	 */
	private ArrayList<Graphic> graphics = new ArrayList<Graphic>();
	
	
	public ArrayList<Graphic> getGraphics() {
		return graphics;
	}

	public void setGraphics(ArrayList<Graphic> graphics) {
		this.graphics = graphics;
	}
	
	public void addGraphic(Graphic g) {
		// Rebuilds the list when setGraphics stored null, so adding always succeeds.
		if (graphics == null)
			graphics = new ArrayList<Graphic>();
		graphics.add(g);
	}

	/**
	 * GPRecordSet
	 * @param name
	 */
	public GPRecordSet(String name) {
		this.setParamName(name);
		this.dataType = "GPRecordSet";		
	}
	
	public GPRecordSet() {
		this("");
	}

	@Override	
	public Map<String, String> generateRequestParams() {
		Map<String, String> map = super.generateRequestParams();
		// Written as the text "true" or "false", after paramName, dataType and value in the
		// ordered map.
		map.put(EXCEEDED_TRANSFER_LIMIT, String.valueOf(exceededTransferLimit));
		return map;
	}
	
	@Override
	public String generateValueParams() {
		StringWriter w = new StringWriter();
		try 
		{
			JsonGenerator generator = new MappingJsonFactory().createJsonGenerator(w);
			generator.writeStartObject();
			// A null list gives "{}", while an empty list gives {"features":[]}.
			if (graphics != null) {
				generator.writeFieldName("features");
				generator.writeStartArray();
				for (Graphic g : graphics) {
					// writeRawValue inserts each graphic's already serialized JSON text unchanged,
					// so it is not quoted as a string.
					generator.writeRawValue(JsonGeneratorUtil.graphicToJson(g,null));
				}
				generator.writeEndArray();

			}
			generator.writeEndObject();

			generator.close();
		}
		catch(Exception e)
		{
		    // Any generator failure is rethrown unchecked, so this override declares no
		    // IOException.
		    throw new RuntimeException(e);
		}
		return w.getBuffer().toString();
	}

	@Override
	public void fromJson(JsonParser parser) throws JsonParseException{
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRecordSet.");

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("features".equals(name)) {
				// Features are appended, not replacing the list, so graphics held before parsing
				// remain.
				while(parser.nextToken() != JsonToken.END_ARRAY){
					Graphic g = JsonGeneratorUtil.readGraphic(parser);
					graphics.add(g);
				}				
			} 
			else if(EXCEEDED_TRANSFER_LIMIT.equals(name)) { 
				exceededTransferLimit = parser.getBooleanValue();
			}
			else {
				parser.skipChildren();
			}
		}
		
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (exceededTransferLimit ? 1231 : 1237);
		result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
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
		GPRecordSet other = (GPRecordSet) obj;
		if (exceededTransferLimit != other.exceededTransferLimit)
			return false;
		// Sizes are compared first, then containsAll, so order does not matter: lists [a, b] and
		// [b, a] are equal.
		if (graphics == null) {
			if (other.graphics != null)
				return false;
		} else if (graphics.size() != other.graphics.size())
			return false;
		else {
			if (!graphics.containsAll(other.graphics))
				return false;
		}
		return true;
	}
	
}
