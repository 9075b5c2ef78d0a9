package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The serialized form of a SpatialReference: its WKID, or its well-known text
 * when it has no WKID. Reading it back rebuilds the spatial reference.
 */
public class SpatialReferenceSerializer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 stays when nothing was set; reading that back gives a local spatial reference.
	 */
	private int wkid = -1;
	private String wkt = null;

	public SpatialReferenceSerializer() {
	}

	public void setSpatialReferenceByValue(SpatialReference spatialReference) {
		wkid = spatialReference.getID();
		// getText is only asked without a WKID, where it returns the stored text (or null).
		if (wkid <= 0)
			wkt = spatialReference.getText();
	}

	Object readResolve() throws ObjectStreamException {
		// A positive WKID wins over the text.
		if (wkid > 0)
			return SpatialReference.create(wkid);
		if (wkt != null)
			return SpatialReference.create(wkt);
		return SpatialReference.createLocal();
	}
}
