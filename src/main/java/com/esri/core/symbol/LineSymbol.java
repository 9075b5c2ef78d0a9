package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Base class for line symbols.
 * 
 */
public abstract class LineSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * The default color is opaque green, and width stays 0 unless set.
	 */
	int color = Color.argb(255, 0, 255, 0);
	
	boolean antiAlias = true;
	
	float width;

	/**
	 * Instantiates a new renderer line symbol.
	 */
	public LineSymbol() {
	}

	public LineSymbol(JsonNode node) {
		// Absent keys keep the current values. antiAlias is never read from JSON.
		this.color = JsonGeneratorUtil.getColor(node, "color", this.color);
		this.width = JsonGeneratorUtil.getFloat(node, "width", this.width);
	}

	/**
	 * Gets the renderer line color.
	 * 
	 * @return color as an integer
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the renderer line color.
	 * 
	 * @param color
	 *            as an integer
	 */
	public LineSymbol setColor(int color) {
		this.color = color;
		return this;
	}

	/**
	 * Gets the renderer line width.
	 * 
	 * @return width as a float
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the renderer line width.
	 * 
	 * @param width
	 *            as a float
	 */
	public LineSymbol setWidth(float width) {
		this.width = width;
		return this;
	}

	/**
	 * Gets the renderer line alpha transparency value in the range of 0 to 255,
	 * with 0 being fully transparent and 255 being fully opaque.
	 * 
	 * @return an integer
	 */
	public int getAlpha() {
		return Color.alpha(this.color);
	}

	/**
	 * Sets the renderer line alpha transparency value in the range of 0 to 255,
	 * with 0 being fully transparent and 255 being fully opaque.
	 * 
	 * @param alpha
	 *            an integer
	 */
	public LineSymbol setAlpha(int alpha) {
		// Replaces the top 8 bits and keeps RGB. For example, 0xFF00FF00 with alpha 128 gives
		// 0x8000FF00, and only the low 8 bits of alpha are kept.
		this.color = (alpha << 24) | (this.color & 0x00ffffff);
		return this;
	}


	
	/**
	 * Gets whether antialiasing is used while drawing the vector representation of this symbol.
	 * 
	 * @return true if anti-alias is used while drawing this symbol, false otherwise
	 */
	public boolean isAntiAlias() {
		return antiAlias;
	}

	/**
	 * Sets whether antialiasing is used while drawing the vector representation of this symbol.
	 * 
	 * @param aa 
	 *            a boolean to set the anti-aliasing state
	 */
	public LineSymbol setAntiAlias(boolean aa) {
		this.antiAlias = aa;
		return this;
	}

	void writeJsonFields(JsonGenerator g) {
		JsonGeneratorUtil.writeColorField(g, "color", this.color);
		// antiAlias is not written, so it does not round-trip through JSON.
		JsonGeneratorUtil.writeFloatField(g, "width", this.width);
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (antiAlias ? 1231 : 1237);
        result = prime * result + color;
        result = prime * result + Float.floatToIntBits(width);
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
        LineSymbol other = (LineSymbol) obj;
        if (antiAlias != other.antiAlias)
            return false;
        if (color != other.color)
            return false;
        if (width != other.width)
            return false;
        return true;
    }
}
