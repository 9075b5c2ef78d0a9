package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base class for fill symbols.
 * 
 */
public abstract class FillSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * The default fill is fully transparent, with a black outline of width 1.
	 */
	int color = Color.argb(0, 0, 0, 0);

	LineSymbol outline = new SimpleLineSymbol(Color.BLACK, 1);

	/**
	 * Creates a fill symbol.
	 */
	public FillSymbol() {
	}

	public FillSymbol(JsonNode node) {
		// Missing keys keep the defaults above.
		this.color = JsonGeneratorUtil.getColor(node, "color", this.color);

		JsonNode lsNode = node.get("outline");
		if (lsNode != null) {
			this.outline = new SimpleLineSymbol(lsNode);
		}
	}

	/**
	 * Gets the renderer fill color.
	 * 
	 * @return color as an integer
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the renderer fill color.
	 * 
	 * @param color
	 *            as an integer
	 */
	public FillSymbol setColor(int color) {
		this.color = color;
		return this;
	}


	
	/**
	 * Gets the renderer fill alpha transparency value in the range of 0 to 255,
	 * with 0 being fully transparent and 255 being fully opaque.
	 * 
	 * @return an integer
	 */
	public int getAlpha() {
		return Color.alpha(this.color);
	}

	/**
	 * Sets the renderer fill alpha transparency value in the range of 0 to 255,
	 * with 0 being fully transparent and 255 being fully opaque.
	 * 
	 * @param alpha
	 *            an integer
	 */
	public FillSymbol setAlpha(int alpha) {
		// Replaces the top 8 bits and keeps RGB, and only the low 8 bits of alpha survive the
		// shift. For example, color 0xFF00FF00 with alpha 128 gives 0x8000FF00, and alpha 256
		// gives alpha 0.
		this.color = (alpha << 24) | (this.color & 0x00ffffff);
		return this;
	}

	/**
	 * Gets the renderer outline line style
	 * 
	 * @return outline a line symbol
	 */
	public LineSymbol getOutline() {
		return outline;
	}

	/**
	 * Sets the renderer outline line style
	 * 
	 * @param outline
	 *            a line symbol
	 */
	public FillSymbol setOutline(LineSymbol outline) {
		this.outline = outline;
		return this;
	}

	void writeJsonFields(JsonGenerator g) {
		JsonGeneratorUtil.writeColorField(g, "color", this.color);

		if (this.outline != null) {
			// writeRaw bypasses Jackson's separator handling, so the colon after the field name is
			// written by hand.
			g.writeFieldName("outline");
			g.writeRaw(':');
			g.writeRaw(this.outline.toJson());
		}
	}

	/**
	 * Reads JSON string and creates fill symbol
	 * 
	 * @param json
	 *            string representation
	 * @return an instance of fill symbol
	 * @throws IOException
	 */
	public static FillSymbol fromJson(String json) throws IOException {

		FillSymbol symbol = null;

		if (json != null && !json.isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			JsonParser p = mapper.getJsonFactory().createJsonParser(json);
			JsonNode root = p.readValueAsTree();

			// The subclass is chosen by searching the whole text for the type code, not by reading
			// the type field, and esriSFS is tried first. Null, empty or unmatched input returns
			// null.
			if (json.contains("esriSFS")) {
				symbol = new SimpleFillSymbol(root);
			} else if (json.contains("esriPFS")) {
				symbol = new PictureFillSymbol(root);
			}
		}

		return symbol;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() means instances of two different subclasses are never equal, even
		// with the same color and outline.
		if (getClass() != obj.getClass())
			return false;
		FillSymbol other = (FillSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		return true;
	}

}
