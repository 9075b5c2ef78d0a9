/*
 * Base type for geoprocessing parameters, each carrying a name, a data-type string and a value
 * that subclasses turn to and from JSON. When a request is built, generateRequestParams places the
 * name, the type and the subclass's generateValueParams text into one map. When a response is
 * read, createFromJson takes one JSON object whose paramName, dataType and value keys may come in
 * any order. It picks the subclass from dataType. A value seen before the type is held as a tree
 * and replayed into the subclass's fromJson once the type is known.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base class of the geoprocessing parameters, identified by a parameter name and a data type.
 */
public abstract class GPParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String PARAM_NAME = "paramName";
	private static final String VALUE = "value";
	private static final String DATA_TYPE = "dataType";
	
	protected final static String DATATYPE_GPLONG = "GPLong";
	protected final static String DATATYPE_GPBOOLEAN = "GPBoolean";
	protected final static String DATATYPE_GPDOUBLE = "GPDouble";
	protected final static String DATATYPE_GPSTRING = "GPString";
	protected final static String DATATYPE_GPDATAFILE = "GPDataFile";
	protected final static String DATATYPE_GPDATE = "GPDate";
	protected final static String DATATYPE_GPRASTERDATALAYER = "GPRasterDataLayer";
	protected final static String DATATYPE_GPRECORDSET = "GPRecordSet";
	protected final static String DATATYPE_GPFEATURERECORDSETLAYER = "GPFeatureRecordSetLayer";
	protected final static String DATATYPE_GPRASTERDATA = "GPRasterData";
	protected final static String DATATYPE_GPLINEARUNIT = "GPLinearUnit";
	protected final static String DATATYPE_GPMULTIVALUE = "GPMultiValue";
	protected String dataType;
	private String paramName;

	@JsonIgnore
	public String getDataType() {
		return dataType;
	}
	
	@JsonIgnore
	public String getParamName() {
		return paramName;
	}

	@JsonIgnore
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}


	
	/**
	 * The LinkedHashMap keeps the keys in the order paramName, dataType, value. If
	 * generateValueParams throws, the stack trace is printed and the map is returned without a
	 * value key.
	 */
	public Map<String, String> generateRequestParams() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(PARAM_NAME, paramName);
		map.put(DATA_TYPE, dataType);
		try {
			map.put(VALUE, generateValueParams());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public abstract String generateValueParams() throws IOException;

	public abstract void fromJson(JsonParser parser) throws IOException;

	public static GPParameter createFromJson(JsonParser parser) throws IOException {
		GPParameter gpParameter = null;
		// Placeholder name for a subclass built when dataType comes before paramName; a later
		// paramName key then overwrites the built parameter's name directly.
		String paramName = "#temp#";
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPParameter.");

		// value read before the data type is known, parsed once the type is found
		JsonNode node = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (PARAM_NAME.equals(name)) {
				if (gpParameter == null)
					paramName = parser.getText();
				else 
					gpParameter.paramName = parser.getText();
			} else if (DATA_TYPE.equals(name)) {
				// A dataType not matched by this chain, for example GPMultiValue, leaves
				// gpParameter as it was. If the type is the first key, the result stays null and
				// any value is buffered but never used.
				if (DATATYPE_GPLONG.equals(parser.getText())) {
					gpParameter = new GPLong(paramName);
				} else  if (DATATYPE_GPBOOLEAN.equals(parser.getText())) {
					gpParameter = new GPBoolean(paramName);
				} else  if (DATATYPE_GPDOUBLE.equals(parser.getText())) {
					gpParameter = new GPDouble(paramName);
				} else  if (DATATYPE_GPSTRING.equals(parser.getText())) {
					gpParameter = new GPString(paramName);
				} else  if (DATATYPE_GPDATAFILE.equals(parser.getText())) {
					gpParameter = new GPDataFile(paramName);
				} else  if (DATATYPE_GPDATE.equals(parser.getText())) {
					gpParameter = new GPDate(paramName);
				} else  if (DATATYPE_GPFEATURERECORDSETLAYER.equals(parser.getText())) {
					gpParameter = new GPFeatureRecordSetLayer(paramName);
				} else  if (DATATYPE_GPLINEARUNIT.equals(parser.getText())) {
					gpParameter = new GPLinearUnit(paramName);
				} else  if (DATATYPE_GPRASTERDATA.equals(parser.getText())) {
					gpParameter = new GPRasterData(paramName);
				} else  if (DATATYPE_GPRASTERDATALAYER.equals(parser.getText())) {
					gpParameter = new GPRasterDataLayer(paramName);
				}  else  if (DATATYPE_GPRECORDSET.equals(parser.getText())) {
					gpParameter = new GPRecordSet(paramName);
				}
				// A value that arrived before dataType is replayed through node.traverse(). A JSON
				// null value makes the whole result null, and the buffer is cleared so it is
				// applied only once.
				if (node != null) {
					if (node.isNull())
						gpParameter = null;
					else if (gpParameter != null)
						gpParameter.fromJson(node.traverse());
					node = null;
				}
			} else if (VALUE.equals(name)) {
				if (gpParameter == null) {
					// readTree consumes the whole value subtree, so the loop resumes at the next
					// key.
					node = JsonGeneratorUtil.readTree(parser);
				} else {
					// A null value discards the parameter even when its type is known, so the
					// caller gets null for it.
					if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
						gpParameter = null;
					} else {
						gpParameter.fromJson(parser);
					}
				}				
			} else {
				parser.skipChildren();
			}
		}
		// Null when dataType was missing or unmatched, or when the value was JSON null.
		return gpParameter;
	}
}
