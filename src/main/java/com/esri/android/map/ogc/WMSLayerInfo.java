package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.List;
import java.util.Map;

/**
 * Contains identifying and descriptive metadata for a layer (or sublayer) in a
 * WMS service.
 * 
 */
public class WMSLayerInfo {
	private List<WMSLayerInfo> subLayers = null;

	private String name = null;

	private String title = null;

	private String legendURL = null;

	private Envelope extent = null;

	private SpatialReference spatialReference = null;

	/**
	 * Creates new empty WMSLayerInfo
	 */
	WMSLayerInfo() {
	}

	/**
	 * Returns List of sub-layers of this layer
	 */
	public List<WMSLayerInfo> getSubLayers() {
		return subLayers;
	}

	/**
	 * Stores the caller's list as given; later changes to that list show through getSubLayers and
	 * change hashCode.
	 */
	void setSubLayers(List<WMSLayerInfo> subLayers) {
		this.subLayers = subLayers;
	}

	/**
	 * Returns extent of the layer
	 * 
	 */
	public Envelope getExtent() {
		return extent;
	}

	void setExtent(Envelope extent) {
		this.extent = extent;
	}

	/**
	 * Returns spatial reference of the layer
	 * 
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	/**
	 * Returns name of the layer
	 * 
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns title of the layer
	 * 
	 */
	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns URL of the legend
	 * 
	 */
	public String getLegendURL() {
		return legendURL;
	}

	void setLegendURL(String legendURL) {
		this.legendURL = legendURL;
	}

	/**
	 * Retrieve legend bitmap for given layer.
	 * 
	 * @return Bitmap of the image or <code>null</code>
	 */
	public Bitmap retrieveLegendImage() {
		Bitmap bitmap = null;
		// A null or empty legend URL yields null without any network access; any fetch or decode
		// failure is rethrown unchecked, dropping the original cause.
		if (legendURL != null && legendURL.length() != 0) {
			// Retrieve the image by URL
			try {
				byte[] imageBytes = ResourceFetcher.requestBytes(legendURL, (Map) null);
				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
						imageBytes.length);
			} catch (Exception e) {
				throw new RuntimeException("Fails to retrive legend image");
			}
		}
		return bitmap;
	}

	/**
	 * Only sub-layers, name and title take part in equality, so two infos differing only in
	 * extent, spatial reference or legend URL are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((subLayers == null) ? 0 : subLayers.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof WMSLayerInfo))
			return false;
		WMSLayerInfo other = (WMSLayerInfo) obj;
		if (subLayers == null) {
			if (other.subLayers != null)
				return false;
		} else if (!subLayers.equals(other.subLayers))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

}
