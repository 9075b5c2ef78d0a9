package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.CompressedGeometryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This object contains information for an event along a route.
 */
public class DirectionsEvent {
	private List<DirectionsString> directionsStrings = new ArrayList<DirectionsString>();
	private long eta;
	
	private String compressedGeometry;
	private transient Geometry geometry = null;
	
	/**
	 * Expected arrival time at the event.
	 * 
	 * @return The Date object representing expected arrival time.
	 */
	public Date getEta() {
		// A new Date on each call, so changing the returned Date doesn't alter this event.
		return new Date(eta);
	}

	/**
	 * Returns the geometry of this <code>DirectionsEvent</code>, decompressing
	 * it on first access if needed.
	 * 
	 * @return Geometry at the <code>DirectionsEvent</code>.
	 * 
	 */
	public Geometry getGeometry() {
		// Decompressed lazily, only on the first call, then cached. If setGeometry has already set
		// a geometry, the compressed string is never read.
		if (geometry == null)
			geometry = CompressedGeometryUtil.decompress(compressedGeometry);
		return geometry;
	}

	/**
	 * A list of strings concerning the given event.
	 * 
	 * @return A list of {@link DirectionsString} objects.
	 */
	public List<DirectionsString> getDirectionsStrings() {
		return directionsStrings;
	}

	void setEta(long eta) {
		this.eta = eta;
	}
	
	void addDirectionsString(String type, String value) {
		// valueOf throws IllegalArgumentException for any type string that isn't an exact
		// DirectionsStringType constant name.
		directionsStrings.add(new DirectionsString(DirectionsStringType.valueOf(type), value));
	}
	
	void setGeometry(byte[] geometry) {
		this.geometry = GeometryEngine.geometryFromEsriShape(geometry, Geometry.Type.UNKNOWN);		
	}
}
