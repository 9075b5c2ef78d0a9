/*
 * Holds what is known about one map tile: its request URL, extent and spatial reference, plus
 * package-visible row, column, level, bitmap, alpha, loaded flag, bounds and size that other
 * classes in the package set directly. equals compares spatial reference, alpha, URL, row and
 * column.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

class TileImageInfo {
	private String url;
	private Envelope extent;
	private SpatialReference spatialReference;

	int row;
	int column;
	int level;
	Bitmap bitmap;
	/**
	 * Starts fully transparent; setAlpha changes it. Alpha takes part in equals and hashCode, so
	 * changing it on an instance already stored in a hash-based collection changes its key.
	 */
	float alpha = 0;
	boolean loaded;
	Envelope bounds;
	int size;

	public TileImageInfo(String url, Envelope extent,
			SpatialReference spatialReference) {
		this.url = url;
		this.extent = extent;
		this.spatialReference = spatialReference;
	}

	public String getUrl() {
		return url;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public Envelope getExtent() {
		return extent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public float getAlpha() {
		return alpha;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 1 instead of its hash, so instances with null URL, spatial
		// reference or extent still hash consistently.
		result = prime * result + ((url == null) ? 1 : url.hashCode());
		int alphaBits = Float.floatToIntBits(alpha);
		result = prime * result + (alphaBits ^ (alphaBits >> 32));
		result = prime
				* result
				+ ((spatialReference == null) ? 1 : spatialReference.hashCode());
		result = prime * result + row;
		result = prime * result + column;
		result = prime * result + ((extent == null) ? 1 : extent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		TileImageInfo other = (TileImageInfo) obj;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		// Alpha is compared by raw bits, so two NaN alphas count as equal and 0.0f and -0.0f do
		// not.
		if (Float.floatToIntBits(alpha) != Float.floatToIntBits(other.alpha))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (row != other.row)
			return false;
		if (column != other.column)
			return false;
		return true;
	}
}
