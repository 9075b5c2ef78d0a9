package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPRasterData is a complex data type that represents raster data created by executing a geoprocessing service.
 */
public class GPRasterData extends GPParameter{	
	/**
	 * Raster output given by URL and format. The parameter name and data type are left out of
	 * equals and hashCode.
	 */
	private static final long serialVersionUID = 1L;
	private URL url;
	private String format;
	
	/**
	 * @return URL of the raster data.
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * @return Format of the raster
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param url URL of the raster data.
	 */
	public void setUrl(String url){
		// A malformed URL is printed and ignored, so the previous url is kept. fromJson throws in
		// the same case instead.
		try {
			this.url = new URL(url);
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param format format of the raster.
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * GPRasterData
	 * @param name
	 */
	public GPRasterData(String name) {
		this.setParamName(name);
		this.dataType = "GPRasterData";		
	}
	
	public GPRasterData() {
		// Empty name for instances built without one, as GPRasterDataLayer does not use this path.
		this("");
	}

	/* (non-Javadoc)
	 * @see GPParameter#generateValueParams()
	 */
	@Override
	public String generateValueParams()	throws IOException {
		// Base getDataType and getParamName carry @JsonIgnore, so the value is serialized without
		// them.
		return JsonGeneratorUtil.toJsonString(this);
	}

	/* (non-Javadoc)
	 * @see GPParameter#fromJson(org.codehaus.jackson.JsonParser)
	 */
	@Override
	public void fromJson(JsonParser parser) throws MalformedURLException {
		if (!JsonGeneratorUtil.isObjectStart(parser))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRasterData.");

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("url".equals(name)) { 
				// Unlike setUrl, a bad URL here throws MalformedURLException to the caller.
				url = new URL(parser.getText());
			} 
			else if("format".equals(name)) { 
				format = parser.getText();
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
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		GPRasterData other = (GPRasterData) obj;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
