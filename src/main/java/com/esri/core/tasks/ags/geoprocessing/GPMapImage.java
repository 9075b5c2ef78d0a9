package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A GPMapImage object is an image within the map extent.
 */
public class GPMapImage
{	
	/**
	 * Type, size, extent and scale of an image that the service has already produced. Filled in by
	 * either fromJson overload or by the setters.
	 */
	private	URL			href;
	private int 		width;
	private int 		height;
	private Envelope 	extent;
	/**
	 * This only has a value after parsing an "extent" from a JsonParser; there is no setter for
	 * it. It is left out of equals and hashCode.
	 */
	private SpatialReference 	spatialRef;
	private double 		scale;
	
	/**
	 * The URL to the image.
	 * @return  URL to the image.
	 */
	public URL getHref()
	{
		return href;
	}

	/**
	 * The width of the image.
	 * @return  The width of the image.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * The height of the image.
	 * @return  The height of the image.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * The envelope of the Image.
	 * @return  The envelope of the image.
	 */
	public Envelope getExtent()
	{
		return extent;
	}
	
	/**
	 * The spatial reference for the image.
	 * @return The spatial reference of the image extent.
	 */
	public SpatialReference getSpatialReference() {
		return spatialRef;
	}

	/**
	 * The scale of the image.
	 * @return  The scale of the image.
	 */
	public double getScale()
	{
		return scale;
	}

	/**
	 * Sets the URL of the image.
	 * @param href the URL of the image.
	 */
	public void setHref(URL href)
	{
		this.href = href;
	}

	/**
	 * Sets the width of the image.
	 * @param  width the width of the image.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Sets the height of the image.
	 * @param height the height of the image.
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Sets the envelope of the image.
	 * @param  extent the extent of the image.
	 */
	public void setExtent(Envelope extent)
	{
		this.extent = extent;
	}

	/**
	 * Sets the scale of the image.
	 * @param  scale the scale of the image.
	 */
	public void setScale(double scale)
	{
		this.scale = scale;
	}

	/**
	 * Reads from json parser.
	 * @param  parser to read.
	 * @throws MalformedURLException the malformed url exception exception
	 * @throws JsonParseException the json parse exception exception
	 */
	public void fromJson(JsonParser parser) throws MalformedURLException, JsonParseException
	{
		// On entry the parser must sit on the image object. Each pass of the loop then reads a
		// field name and moves onto its value.
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPMapImage.");

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name onto its value. The branches below read the current token,
			// so they depend on this step.
			parser.nextToken();
			if ("href".equals(name)) { 
				href = new URL(parser.getText());
			} 
			else if("width".equals(name)) { 
				width = parser.getIntValue(); 
			} 
			else if("height".equals(name)) { 
				height = parser.getIntValue(); 
			} 
			else if("extent".equals(name)) {
				// jsonToGeometry reads the whole extent object, so the loop stays lined up. The
				// geometry must be an envelope, or the cast throws ClassCastException.
				MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
				extent = (Envelope) mg.getGeometry();
				spatialRef = mg.getSpatialReference();
			}
			else if("scale".equals(name)) { 
				// Parses the token text, so both 1.5 and "1.5" are accepted. Non-numeric text
				// throws NumberFormatException.
				scale = Double.parseDouble(parser.getText()); 
			} 
			else {
				// Skips a nested object or array under an unknown key so the next token is a field
				// name. For a scalar value it does nothing.
				parser.skipChildren();
			}
		}
	}

	/**
	 * Reads from a JsonNode.
	 * @param node node to read the data from.
	 * @throws MalformedURLException
	 */
	public void fromJson(JsonNode node) throws MalformedURLException
	{
		// Keys that are absent leave their fields unchanged rather than resetting them.
		JsonNode j = node.get("href");
		if ( j!= null)
			href = new URL(j.getTextValue());
		
		 j = node.get("width");
		if (j != null)
			width = j.getIntValue();
		
		j = node.get("height");
		if ( j!= null)
			height = j.getIntValue();
		
		// the extent is not read from a JsonNode
		node.get("extent");
		
		j = node.get("scale");
		if (j != null)
			scale = j.getDoubleValue();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((extent == null) ? 0 : extent.hashCode());
		result = prime * result + height;
		result = prime * result + ((href == null) ? 0 : href.hashCode());
		long temp;
		temp = Double.doubleToLongBits(scale);
		// XOR of the high and low halves folds the 64 bits into an int, in the same way
		// Double.hashCode does.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + width;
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
		GPMapImage other = (GPMapImage) obj;
		if (extent == null) {
			if (other.extent != null)
				return false;
		} else if (!extent.equals(other.extent))
			return false;
		if (height != other.height)
			return false;
		if (href == null) {
			if (other.href != null)
				return false;
		} else if (!href.equals(other.href))
			return false;
		// Compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ. This matches
		// hashCode.
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		if (width != other.width)
			return false;
		return true;
	}	
}
