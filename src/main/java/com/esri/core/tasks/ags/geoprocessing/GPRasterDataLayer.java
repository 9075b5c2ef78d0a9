/*
 * Raster-layer parameter that holds an optional map image and an inner GPRasterData for the url
 * and format. Every setter and the parser create that inner object on first use, giving it this
 * layer's current name. For a request, the inner raster data is serialized alone when present.
 * Otherwise the layer itself is written, with null fields left out. fromJson merges url, format
 * and mapImage keys into whatever this object already holds.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The GPRasterDataLayer parameter type holds raster data and an optional map image.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPRasterDataLayer extends GPParameter {	 
	private static final long serialVersionUID = 1L;
	/**
	 * Filled only from a mapImage key or setMapImage; stays null otherwise.
	 */
	private GPMapImage mapImage = null;
	/**
	 * Null until a url or format is set or parsed; the url and format getters return null while it
	 * is null.
	 */
	private GPRasterData gpRasterData = null;
	
	
	/**
	 * GPRasterDataLayer
	 * @param name
	 */
	public GPRasterDataLayer(String name) {
		this.setParamName(name);
		this.dataType = DATATYPE_GPRASTERDATALAYER;		
	}
	
	public GPRasterDataLayer() {
		this("");
	}

	/**
	 * @param url URL of the raster data.
	 */
	@JsonIgnore
	public void setRasterDataUrl(String url) {
		// Lazy creation copies the name at this moment, so a later setParamName on the layer does
		// not rename the inner raster data.
		if (gpRasterData == null)
			gpRasterData = new GPRasterData(getParamName());
		// GPRasterData.setUrl prints and swallows a MalformedURLException, so bad text leaves the
		// previous url in place.
		this.gpRasterData.setUrl(url);
	}	

	/**
	 * Sets the image format.
	 * @param format
	 */
	@JsonIgnore
	public void setFormat(String format) {
		if (gpRasterData == null)
			gpRasterData = new GPRasterData(getParamName());
		this.gpRasterData.setFormat(format);
	}
	
	/**
	 * @return URL of the raster data.
	 */
	@JsonIgnore
	public URL getRasterDataUrl() {
		return gpRasterData == null ? null : gpRasterData.getUrl();
	}
	
	/**
	 * Gets the image format.
	 * @return  The image format.
	 */
	@JsonIgnore
	public String getFormat() {
		return gpRasterData == null ? null : gpRasterData.getFormat();
	}
	
	/**
	 * Sets Map Image to be used as an output.
	 * @param mapImage
	 */
	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}
	
	/**
	 * Gets Map Image for this layer.
	 * @return  Map Image for this layer.
	 */
	public GPMapImage getMapImage() {
		return mapImage;
	}

	/* (non-Javadoc)
	 * @see GPParameter#generateValueParams()
	 */
	@Override
	public String generateValueParams()	throws IOException {
		// With a url or format set, the request value is the inner raster data's JSON only. With
		// neither, it is this layer, whose non-null mapImage would then be written.
		return gpRasterData != null ? JsonGeneratorUtil.toJsonString(gpRasterData) : JsonGeneratorUtil.toJsonString(this);
	}

	/* (non-Javadoc)
	 * @see GPParameter#fromJson(org.codehaus.jackson.JsonParser)
	 */
	@Override
	public void fromJson(JsonParser parser) throws MalformedURLException, JsonParseException {
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRasterDataLayer.");

		// Only mapImage, url and format are read; skipChildren steps over any other key's object
		// or array so the loop stays on this object's keys.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("mapImage".equals(name)) { 
				// An existing map image is reused, so its fromJson overwrites only the fields
				// present in this JSON.
				if (mapImage == null)
					mapImage = new GPMapImage();
				mapImage.fromJson(parser);
			} 
			else if("url".equals(name)) { 
				if (gpRasterData == null)
					gpRasterData = new GPRasterData(getParamName());
				gpRasterData.setUrl(parser.getText());
			} 
			else if("format".equals(name)) { 
				if (gpRasterData == null)
					gpRasterData = new GPRasterData(getParamName());
				gpRasterData.setFormat(parser.getText());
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
		// The name and data type are not hashed; two layers with equal raster data and map image
		// hash alike whatever their names.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((gpRasterData == null) ? 0 : gpRasterData.hashCode());
		result = prime * result + ((mapImage == null) ? 0 : mapImage.hashCode());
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
		// Like hashCode, equality looks only at the inner raster data and the map image.
		GPRasterDataLayer other = (GPRasterDataLayer) obj;
		if (gpRasterData == null) {
			if (other.gpRasterData != null)
				return false;
		} else if (!gpRasterData.equals(other.gpRasterData))
			return false;
		if (mapImage == null) {
			if (other.mapImage != null)
				return false;
		} else if (!mapImage.equals(other.mapImage))
			return false;
		return true;
	}	
}
