package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a data file geoprocessing parameter.
 */
public class GPDataFile extends GPParameter {

	private static final long serialVersionUID = 1L;

	private URL url;

	/**
	 * @return the url of the uploaded file.
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url of the uploaded file.
	 */
	public void setUrl(String url) {
		// A malformed string leaves the previous url in place. The exception is only printed and
		// never reaches the caller. A null string is also rejected as malformed.
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructs a data file parameter to be used as input to a geoprocess
	 * execute task.
	 * 
	 * @param paramName
	 *            the name of the parameter in the geoprocessing task.
	 */
	public GPDataFile(String paramName) {
		setParamName(paramName);
		this.dataType = "GPDataFile";
	}

	/**
	 * Constructs an empty GPDataFile.
	 */
	public GPDataFile() {
		this("");
	}

	/**
	 * Generates the input parameter value JSON string.
	 * 
	 * @return the value JSON string.
	 */
	@Override
	public String generateValueParams() throws IOException {
		return JsonGeneratorUtil.toJsonString(this);
	}

	@Override
	public void fromJson(JsonParser jp) throws MalformedURLException {
		// Unlike the scalar GP types, a token that does not start an object throws instead of
		// being ignored.
		if (!JsonGeneratorUtil.isObjectStart(jp)) {
			throw new EsriServiceException(
					"Unable to parse the Response for thie GPDataFile.");
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("url".equals(name)) {
				// Only "url" is read, and every other key is skipped with its children. A
				// malformed url propagates MalformedURLException out of fromJson.
				this.url = new URL(jp.getText());

			} else {
				jp.skipChildren();
			}
		}
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use the url alone. A null url hashes to 31.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		GPDataFile other = (GPDataFile) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
