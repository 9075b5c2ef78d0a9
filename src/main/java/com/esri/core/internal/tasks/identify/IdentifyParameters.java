/*
 * Holds the inputs of an identify request and serializes them into the string parameters sent to
 * the service. Callers set a geometry, map extent, image size and DPI, and optionally layers,
 * tolerance, layer definitions and return flags; validate rejects incomplete input by throwing,
 * and generateRequestParams then builds an insertion-ordered map of request values from the
 * current fields.
 */
package com.esri.core.internal.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class IdentifyParameters extends ActionInput {

	private static final String MAP_EXTENT = "mapExtent";

	private static final String SPATIAL_REFERENCE = "sr";
	
	private static final String GEOMETRY = "geometry";
	
	private static final String GEOMETRY_TYPE = "geometryType";
	
	private static final String RETURN_Z = "returnZ";

	private static final String RETURN_M = "returnM";
	
	private static final String TOLERANCE = "tolerance";

	/**
	 * Layer selection modes passed to setLayerOption; generateRequestParams maps them to all,
	 * visible and top, and any other value falls back to all.
	 */
	public static final int LAYER_ID_ALL = 0;
	public static final int LAYER_ID_VISIBLE = 1;
	public static final int LAYER_ID_TOP = 2;
	
	private static final String LAYER_DEFS = "layerDefs";

	private static final String RETURN_GEOMETRY = "returnGeometry";
	
	/**
	 * Sent as gdbVersion only when non-null and non-empty.
	 */
	String gdbVersion;
	
	private static final long serialVersionUID = 1L;

	Geometry geometry;

	Envelope mapExtent;

	int[] layerIds;

	/**
	 * Fixed response format sent as f; no setter changes it.
	 */
	String  outputFormat = "json" ;

	SpatialReference spatialReference;

	int layerOption = LAYER_ID_ALL;

	/**
	 * Width, height and dpi default to 0, which validate rejects, so all three must be set before
	 * a request can be validated.
	 */
	int width = 0;

	int height = 0;

	int dpi = 0;

	int tolerance = 5; //by default 5px for imagedisplay

	boolean returnGeometry = true; //by default true
	
	/**
	 * Sent only when greater than 0.
	 */
	double maxAllowableOffset = 0;
	
    boolean returnZ = false;
    
    boolean returnM = false;

	/**
	 * Maps a layer id to a definition expression; serialized as one JSON object when non-empty.
	 */
	HashMap<String, String> layerDefs = new HashMap<String, String>();

	public IdentifyParameters() {
	}

	public IdentifyParameters(Geometry geometry, Envelope mapExtent,
			SpatialReference spatialReference, int[] layerIds, int width,
			int height, int dpi) {
		this.geometry = geometry;
		this.mapExtent = mapExtent;
		this.layerIds = layerIds;
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Envelope getMapExtent() {
		return mapExtent;
	}

	public int[] getLayerIds() {
		return layerIds;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDpi() {
		return dpi;
	}

	public int getLayerOption() {
		return layerOption;
	}

	public int getTolerance() {
		return tolerance;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public HashMap<String, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(HashMap<String, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setLayerOption(int layerOption) {
		this.layerOption = layerOption;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setLayerIds(int[] layerIds) {
		this.layerIds = layerIds;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	@Override
	public boolean validate() {

		if (getGeometry() == null)
			throw new EsriServiceException(
					"A geometry must be provided to the identify task.");

		if (getMapExtent() == null)
			throw new EsriServiceException(
					"An extent must be provided to the identify task.");

		if ((getHeight() <= 0 || getWidth() <= 0) || getDpi() <= 0)
			throw new EsriServiceException(
					"Height, width and Dot-per-inch (DPI) values must be greater than 0.");

		return true;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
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

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> paramsMap = new LinkedHashMap<String, String>();

		paramsMap.put("f", outputFormat);
		
		String layerInfo = "all";

		switch (getLayerOption()) {
		case LAYER_ID_ALL:
			layerInfo = "all";
			break;
		case LAYER_ID_VISIBLE:
			layerInfo = "visible";
			break;
		case LAYER_ID_TOP:
			layerInfo = "top";
			break;
		}

		int[] ids = getLayerIds();
		if (ids != null && ids.length > 0) {
			// Example: ids {1, 2, 3} print as [1, 2, 3], lose their spaces to [1,2,3], then lose
			// the brackets to 1,2,3, giving layers=visible:1,2,3 in the visible mode.
			String str = Arrays.toString(ids).replaceAll(" ", "");
			paramsMap.put("layers", String.format("%1$s:%2$s", layerInfo,
					str.substring(1, str.length() - 1)));
		}else{
			// Without ids only the mode is sent, for example layers=top.
			paramsMap.put("layers", layerInfo);
		}		
		
		paramsMap.put(GEOMETRY_TYPE, JsonGeneratorUtil.geometryTypeName(geometry.getType()));
		try {
			// Both shapes are written in the same spatial reference; a conversion failure is only
			// printed, so geometry and mapExtent can then be missing from the map.
			paramsMap.put(GEOMETRY, GeometryEngine.geometryToJson(spatialReference, geometry));
			paramsMap.put(MAP_EXTENT, GeometryEngine.geometryToJson(spatialReference, getMapExtent()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (spatialReference != null) {
			// The sr parameter is sent only for a spatial reference with a positive ID.
			if (spatialReference.getID() > 0) {
				paramsMap.put(SPATIAL_REFERENCE, Integer.toString(spatialReference.getID()));
			}
		}
		paramsMap.put(TOLERANCE, Integer.toString(getTolerance()));
		
		// Example: width 800, height 600 and dpi 96 give imageDisplay=800,600,96.
		paramsMap.put("imageDisplay", String.format("%1$d,%2$d,%3$d", getWidth(), getHeight(), getDpi()));
		
		if (this.layerDefs != null && this.layerDefs.size() > 0) {
			// Example: layerDefs {0 -> POP > 1000} becomes layerDefs={"0":"POP > 1000"}; if
			// writing fails the error is printed and layerDefs is left out.
			StringWriter jsonOut = new StringWriter();
			JsonGenerator jsonGen;
			try {
				jsonGen = JsonGeneratorUtil.createGenerator(jsonOut);
				jsonGen.writeStartObject();
				Iterator<String> layerIds = this.layerDefs.keySet().iterator();
				String layerId = null;
				while (layerIds.hasNext()) {
					layerId = layerIds.next();
					jsonGen.writeStringField(layerId, this.layerDefs.get(layerId));
				}
				jsonGen.writeEndObject();
				jsonGen.close();
				paramsMap.put(LAYER_DEFS, jsonOut.toString());
			} catch (JsonGenerationException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		paramsMap.put(RETURN_GEOMETRY, Boolean.toString(isReturnGeometry()));
		if(maxAllowableOffset > 0){
			paramsMap.put("maxAllowableOffset", Double.toString(maxAllowableOffset)); 
		}
		
		paramsMap.put(RETURN_GEOMETRY, Boolean.toString(returnGeometry));
		
		// returnZ and returnM are always sent, false by default.
		paramsMap.put(RETURN_Z,  Boolean.toString(returnZ));
		
		paramsMap.put(RETURN_M, Boolean.toString(returnM));

		if(gdbVersion != null && gdbVersion.length() > 0) {
			paramsMap.put("gdbVersion", gdbVersion);
		}

		// Entries appear in insertion order because of the LinkedHashMap; a later put to an
		// existing key keeps the key's first position.
		return paramsMap;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}
}
