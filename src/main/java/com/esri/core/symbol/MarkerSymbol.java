package com.esri.core.symbol;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base class for marker symbols.
 * 
 */
public abstract class MarkerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;
	/**
	 * alpha is not read from or written to JSON, and it takes no part in equals, hashCode or the
	 * copy constructor.
	 */
	int alpha = 255;
	float height;
	float angle = 0f;
	float width;
	float offsetX;
	float offsetY;

	/**
	 * Instantiates a new marker symbol.
	 */
	public MarkerSymbol() {
	}

	/**
	 * Copies angle, size and offsets. alpha keeps its default.
	 */
	public MarkerSymbol(MarkerSymbol symbol) {
		if (symbol == null)
			throw new IllegalArgumentException(
					"The MarkerSymbol object is null.");

		this.angle = symbol.angle;
		this.height = symbol.height;
		this.width = symbol.width;

		this.offsetX = symbol.offsetX;
		this.offsetY = symbol.offsetY;
	}

	public MarkerSymbol(JsonNode node) {
		// A null node throws IllegalArgumentException here, unlike in the fill and line
		// constructors.
		if (node == null)
			throw new IllegalArgumentException("The JsonNode object is null.");

		// The JSON keys are xoffset and yoffset. Missing keys keep the current field values.
		this.offsetX = JsonGeneratorUtil
				.getFloat(node, "xoffset", this.offsetX);
		this.offsetY = JsonGeneratorUtil
				.getFloat(node, "yoffset", this.offsetY);

		this.width = JsonGeneratorUtil.getFloat(node, "width", this.width);
		this.height = JsonGeneratorUtil.getFloat(node, "height", this.height);

		this.angle = JsonGeneratorUtil.getFloat(node, "angle", this.angle);
	}

	/**
	 * Gets the renderer angle.
	 * 
	 * @return angle as a float
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the renderer angle.
	 * 
	 * @param angle
	 *            as a float
	 */
	public MarkerSymbol setAngle(float angle) {
		this.angle = angle;
		return this;
	}

	/**
	 * Gets the renderer width.
	 * 
	 * @return width as a float
	 */
	public float getWidth() {
		return this.width;
	}

	/**
	 * Sets the renderer width.
	 * 
	 * @param width
	 *            as a float
	 */
	protected void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Gets the renderer height.
	 * 
	 * @return height as a float
	 */
	public float getHeight() {
		return this.height;
	}

	/**
	 * Sets the renderer height.
	 * 
	 * @param height
	 *            as a float
	 */
	protected void setHeight(float height) {
		this.height = height;
	}

	/**
	 * Gets the symbol's x-offset.
	 * 
	 * @return x-offset as a float
	 * 
	 */
	public float getOffsetX() {
		return this.offsetX;
	}

	/**
	 * Sets the symbol's x-offset.
	 * 
	 * @param offset
	 *            as a float
	 */
	public MarkerSymbol setOffsetX(float offset) {
		this.offsetX = offset;
		return this;
	}

	/**
	 * Gets the symbol's y-offset.
	 * 
	 * @return y-offset as a float
	 */
	public float getOffsetY() {
		return this.offsetY;
	}

	/**
	 * Sets the symbol's y-offset.
	 * 
	 * @param offset
	 *            as a float
	 */
	public MarkerSymbol setOffsetY(float offset) {
		this.offsetY = offset;
		return this;
	}

	void writeJsonFields(JsonGenerator g) {
		JsonGeneratorUtil.writeFloatField(g, "xoffset", this.offsetX);
		JsonGeneratorUtil.writeFloatField(g, "yoffset", this.offsetY);
		JsonGeneratorUtil.writeFloatField(g, "width", this.width);
		JsonGeneratorUtil.writeFloatField(g, "height", this.height);
		JsonGeneratorUtil.writeFloatField(g, "angle", this.angle);
	}

	/**
	 * Creates marker symbol from JSON string
	 * 
	 * @param json
	 *            representation of symbol
	 * @return an instance of marker symbol
	 * @throws IOException
	 */
	public static MarkerSymbol fromJson(String json) throws IOException {

		MarkerSymbol symbol = null;

		if (json != null && !json.isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			JsonParser p = mapper.getJsonFactory().createJsonParser(json);
			JsonNode root = p.readValueAsTree();

			// The type is chosen by substring search in the order esriSMS, esriPMS, esriTS, and
			// the first hit wins. Null, empty or unmatched input returns null.
			if (json.contains("esriSMS")) {
				symbol = new SimpleMarkerSymbol(root);
			} else if (json.contains("esriPMS")) {
				symbol = new PictureMarkerSymbol(root);
			} else if (json.contains("esriTS")) {
				symbol = new TextSymbol(root);
			}
		}

		return symbol;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
		result = prime * result + Float.floatToIntBits(angle);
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
		MarkerSymbol other = (MarkerSymbol) obj;
		// floatToIntBits makes NaN equal to NaN and 0.0 differ from -0.0, matching hashCode.
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
			return false;
		return true;
	}
}
