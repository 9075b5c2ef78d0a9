/*
 * Holds the settings of a find request and turns them into the query parameters of the service
 * call. Each setter stores its value as given; the rules live in generateRequestParams, which
 * decides which values are sent only when set, how arrays and maps are joined, and how a spatial
 * reference is written. validate accepts only a non-null search text with at least one layer id,
 * while generateRequestParams builds a map even without them.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.LayerInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Input of a map service's "find" operation: text searched in the attributes of the given layers.
 */
public class FindParams extends ActionInput {

	private static final long serialVersionUID = 1L;

	private String searchText;
	private boolean containsSearchText = true;
	private String[] searchFields;
	private int[] layerIds;
	private Map<Integer, String> layerDefs;
	private SpatialReference outputSpatialRef;
	private boolean returnGeometry = true;
	/**
	 * At 0 nothing is sent; only a positive offset goes into the request.
	 */
	private double maxAllowableOffset = 0;
	/**
	 * -1 leaves the precision to the service.
	 */
	private int geometryPrecision = -1;
	private boolean returnZ = false;
	private boolean returnM = false;
	private String gdbVersion;
	/**
	 * Written as "dynamicLayers" only when non-empty; each LayerInfo supplies its own JSON.
	 */
	private LayerInfo[] layerInfos;

	public FindParams() {
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public boolean isContainsSearchText() {
		return containsSearchText;
	}

	public void setContainsSearchText(boolean containsSearchText) {
		this.containsSearchText = containsSearchText;
	}

	public String[] getSearchFields() {
		return searchFields;
	}

	public void setSearchFields(String[] searchFields) {
		this.searchFields = searchFields;
	}

	public int[] getLayerIds() {
		return layerIds;
	}

	public void setLayerIds(int[] layerIds) {
		this.layerIds = layerIds;
	}

	public Map<Integer, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(Map<Integer, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	public SpatialReference getOutputSpatialRef() {
		return outputSpatialRef;
	}

	public void setOutputSpatialRef(SpatialReference outputSpatialRef) {
		this.outputSpatialRef = outputSpatialRef;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getGeometryPrecision() {
		return geometryPrecision;
	}

	public void setGeometryPrecision(int geometryPrecision) {
		this.geometryPrecision = geometryPrecision;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean isReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	/**
	 * Layers searched with their own source (dynamic layers), sent as "dynamicLayers".
	 */
	public void setLayerInfos(LayerInfo[] layerInfos) {
		this.layerInfos = layerInfos;
	}

	@Override
	public boolean validate() {
		// A null search text or no layer ids fails, but an empty search text passes.
		return searchText != null && layerIds != null && layerIds.length > 0;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so "f" comes first and the same values always give
		// the same parameter order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		// A null search text is sent as an empty string, so "searchText" is present in every
		// request.
		params.put("searchText", searchText == null ? "" : searchText);
		// Sent on every request, as "true" or "false".
		params.put("contains", Boolean.toString(containsSearchText));
		if (searchFields != null && searchFields.length > 0)
			params.put("searchFields", JsonGeneratorUtil.joinStringArray(searchFields));
		if (layerIds != null && layerIds.length > 0) {
			StringBuilder layers = new StringBuilder();
			// Ids are joined with commas: {0, 2, 5} gives "0,2,5".
			for (int id : layerIds) {
				if (layers.length() > 0)
					layers.append(',');
				layers.append(id);
			}
			params.put("layers", layers.toString());
		}
		if (layerDefs != null && !layerDefs.isEmpty()) {
			// "0:POP > 1000;2:STATE = 'MD'"
			StringBuilder defs = new StringBuilder();
			// Entries follow the map's own iteration order, so a HashMap may list the layers in
			// any order.
			for (Map.Entry<Integer, String> entry : layerDefs.entrySet()) {
				if (defs.length() > 0)
					defs.append(';');
				defs.append(entry.getKey()).append(':').append(entry.getValue());
			}
			params.put("layerDefs", defs.toString());
		}
		if (outputSpatialRef != null)
			params.put("sr", outputSpatialRef.getID() > 0 ? Integer.toString(outputSpatialRef.getID())
					: outputSpatialRef.toJson());
		// Sent on every request, unlike returnZ and returnM, which appear only when true.
		params.put("returnGeometry", Boolean.toString(returnGeometry));
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		// With the default of -1 nothing is sent; any precision of 0 or more is sent.
		if (geometryPrecision >= 0)
			params.put("geometryPrecision", Integer.toString(geometryPrecision));
		if (layerInfos != null && layerInfos.length > 0) {
			StringWriter writer = new StringWriter();
			try {
				JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
				json.writeStartArray();
				for (LayerInfo info : layerInfos)
					json.writeRawValue(info.toJson());
				json.writeEndArray();
				// Closing flushes the generator into the writer before the writer's text is read
				// below.
				json.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			params.put("dynamicLayers", writer.toString());
		}
		if (returnZ)
			params.put("returnZ", "true");
		if (returnM)
			params.put("returnM", "true");
		// An empty version string is treated the same as null and not sent.
		if (gdbVersion != null && gdbVersion.length() > 0)
			params.put("gdbVersion", gdbVersion);
		return params;
	}
}
