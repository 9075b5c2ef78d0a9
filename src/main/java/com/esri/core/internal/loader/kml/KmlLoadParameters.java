package com.esri.core.internal.loader.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;

/**
 * What KmlLoader reads: the URL of a KML document, the credentials to fetch it with (null for
 * none) and the spatial reference its features are projected to.
 */
public class KmlLoadParameters {
	private final String url;
	private final UserCredentials credentials;
	private final SpatialReference outSpatialReference;

	/**
	 * The url both opens the stream and picks service credentials; credentials and
	 * outSpatialReference may be null.
	 */
	public KmlLoadParameters(String url, UserCredentials credentials, SpatialReference outSpatialReference) {
		this.url = url;
		this.credentials = credentials;
		this.outSpatialReference = outSpatialReference;
	}

	public String getUrl() {
		return url;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Null keeps the features in WGS84, the reference system of KML.
	 */
	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}
}
