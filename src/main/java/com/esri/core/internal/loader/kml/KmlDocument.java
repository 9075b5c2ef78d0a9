package com.esri.core.internal.loader.kml;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.FolderInfo;

import java.util.List;
import java.util.Map;

/**
 * A loaded KML document: its folders, the document itself first, and for each geometry type the
 * graphic of each placemark, keyed by KML feature id.
 */
public class KmlDocument {
	private final List<FolderInfo> folders;
	private final Map<Geometry.Type, Map<Integer, Integer>> graphicIndices;

	/**
	 * Both are kept as given, not copied; the map is the one the loader's handler filled.
	 */
	KmlDocument(List<FolderInfo> folders, Map<Geometry.Type, Map<Integer, Integer>> graphicIndices) {
		this.folders = folders;
		this.graphicIndices = graphicIndices;
	}

	public List<FolderInfo> getFolders() {
		return folders;
	}

	/**
	 * Keys POINT, POLYLINE and POLYGON; each value maps a feature id to the position of its graphic
	 * in the feature layer of that type.
	 */
	public Map<Geometry.Type, Map<Integer, Integer>> getGraphicIndices() {
		// The live map; changes show to every holder.
		return graphicIndices;
	}
}
