package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Labeling information for a layer.
 */
public class LabelingInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	LabelPlacement labelPlacement;
	String labelExpression;
	boolean useCodedValues;
	Symbol symbol;
	double minScale;
	double maxScale;
	String where;
	private static final String DEFAULT_SYMBOL_JSON = "{\"type\":\"esriTS\",\"font\":{\"size\":14},\"color\":[0,0,255,255],\"xoffset\":0.0,\"yoffset\":0.0,\"width\":0.0,\"height\":0.0,\"angle\":0.0}";
	private static final String WHERE_KEY = "where";

	/**
	 * The placement of the label text relative to the geometry.
	 * 
	 * @return the labelPlacement
	 * @see LabelPlacement
	 */
	public LabelPlacement getLabelPlacement() {
		return labelPlacement;
	}

	public void setLabelPlacement(LabelPlacement labelPlacement) {
		this.labelPlacement = labelPlacement;
	}

	/**
	 * The label expression.
	 * 
	 * @return the labelExpression
	 */
	public String getLabelExpression() {
		return labelExpression;
	}

	public void setLabelExpression(String labelExpression) {
		this.labelExpression = labelExpression;
	}

	/**
	 * If true, labels will use coded value names instead of coded values (where applicable).
	 * 
	 * @return the useCodedValues
	 */
	public boolean isUseCodedValues() {
		return useCodedValues;
	}

	public void setUseCodedValues(boolean useCodedValues) {
		this.useCodedValues = useCodedValues;
	}

	/**
	 * Symbol used to draw labels.
	 * 
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Lowest scale at which labeling is done. The default value is 0.
	 * 
	 * @return the minScale
	 */
	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Highest scale at which labeling is done. The default value is 0.
	 * 
	 * @return the maxScale
	 */
	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Expression that defines which features are labeled.
	 * 
	 * @return the Where
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * Sets expression that defines which features are labeled.
	 * 
	 * @param where
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Instantiates a LabelingInfo object from a JsonParser input stream.
	 * 
	 * @param parser
	 *            JsonParser to generate from.
	 * @return LabelingInfo object
	 */
	public static LabelingInfo fromJson(JsonParser parser) {

		// The caller must have moved the parser onto the object's opening brace; otherwise null is
		// returned and nothing is consumed. On return the parser sits on the matching END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		LabelingInfo labelingInfo = new LabelingInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String key = parser.getCurrentName();
			parser.nextToken();

			if ("labelPlacement".equals(key)) {
				// An unrecognised placement string leaves labelPlacement null rather than failing.
				labelingInfo.labelPlacement = LabelPlacement.getLabelPlacement(parser.getText());
			} else if ("labelExpression".equals(key)) {
				labelingInfo.labelExpression = parser.getText();
			} else if ("useCodedValues".equals(key)) {
				// Only "true" in any letter case gives true; any other text gives false.
				labelingInfo.useCodedValues = Boolean.parseBoolean(parser.getText());
			} else if ("symbol".equals(key)) {
				labelingInfo.symbol = JsonGeneratorUtil.readSymbol(parser);
			} else if ("minScale".equals(key)) {
				// Non-numeric text throws NumberFormatException, which ends the whole parse.
				labelingInfo.minScale = Double.parseDouble(parser.getText());
			} else if ("maxScale".equals(key)) {
				labelingInfo.maxScale = Double.parseDouble(parser.getText());
			} else if (WHERE_KEY.equals(key)) {
				labelingInfo.where = parser.getText();
			} else {
				// skipChildren passes over a whole nested object or array, so unknown keys of any
				// shape are tolerated.
				parser.skipChildren();
			}
		}
		return labelingInfo;
	}
	
	/**
	 * Gets a json representation of LabelingInfo.
	 * 
	 * @return Json string of LabelingInfo.
	 */
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
		jsonGen.writeStartObject();
		// Null placement and expression are left out of the output entirely.
		if (labelPlacement != null) {
			jsonGen.writeStringField("labelPlacement", labelPlacement.getValue());
		}
		if (labelExpression != null) {
			jsonGen.writeStringField("labelExpression", labelExpression);
		}
		jsonGen.writeBooleanField("useCodedValues", useCodedValues);

		// The "symbol" key is always present: with no symbol set, the fixed default symbol JSON is
		// written instead.
		jsonGen.writeFieldName("symbol");
		if (symbol != null) {
			jsonGen.writeRawValue(symbol.toJson());
		} else {
			jsonGen.writeRawValue(DEFAULT_SYMBOL_JSON);
		}

		jsonGen.writeNumberField("minScale", minScale);
		jsonGen.writeNumberField("maxScale", maxScale);
		// Unlike placement and expression, where is written even when null.
		jsonGen.writeStringField(WHERE_KEY, where);
		jsonGen.writeEndObject(); // end of object
		jsonGen.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((labelExpression == null) ? 0 : labelExpression.hashCode());
		result = prime * result + ((labelPlacement == null) ? 0 : labelPlacement.hashCode());
		long temp;
		temp = Double.doubleToLongBits(maxScale);
		// Folds the 64 double bits into 32 by XOR of the high and low halves, the same as
		// Double.hashCode.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (useCodedValues ? 1231 : 1237);
		result = prime * result + ((where == null) ? 0 : where.hashCode());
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
		LabelingInfo other = (LabelingInfo) obj;
		if (labelExpression == null) {
			if (other.labelExpression != null)
				return false;
		} else if (!labelExpression.equals(other.labelExpression))
			return false;
		if (labelPlacement == null) {
			if (other.labelPlacement != null)
				return false;
		} else if (!labelPlacement.equals(other.labelPlacement))
			return false;
		// Bit comparison makes NaN equal NaN and keeps 0.0 and -0.0 unequal, matching hashCode.
		if (Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double.doubleToLongBits(other.minScale))
			return false;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (useCodedValues != other.useCodedValues)
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}

}
