/*
 * Pairs a KML feature id with its type, and each type is keyed by the label the JSON uses.
 * fromJson reads "id" and "type" from one object and turns the type label into a FEATURETYPE
 * through fromString.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.EnumSet;
import java.util.Iterator;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class KMLFeatureInfo {

	public static enum FEATURETYPE {

		FOLDER("Folder"), 
		GROUND_OVERLAY("GroundOverlay"), 
		LINE("esriGeometryPolyline"), 
		NETWORK_LINK("NetworkLink"), 
		POINT("esriGeometryPoint"), 
		POLYGON("esriGeometryPolygon"), 
		SCREEN_OVERLAY("ScreenOverlay");
		
		private String label;
		
		private FEATURETYPE(String label) {
			this.label = label;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose label equals the
		 * text exactly, case included. Null text or an unknown label gives null, so
		 * "esriGeometryPoint" gives POINT but "Point" gives null.
		 */
		public static FEATURETYPE fromString(String text) {
			EnumSet<FEATURETYPE> set = EnumSet.allOf(FEATURETYPE.class);
			Iterator<FEATURETYPE> itr = set.iterator();
			while (itr.hasNext()) {
				FEATURETYPE type = itr.next();
				if (type.label.equals(text)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * -1 remains when the JSON has no "id" key.
	 */
	int id = -1;
	FEATURETYPE type;

	/**
	 * The private constructor serves fromJson; the public one builds an instance directly from a
	 * type and an id.
	 */
	private KMLFeatureInfo() {
	}
	
	public KMLFeatureInfo(FEATURETYPE type, int id) {
		this.type = type;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public FEATURETYPE getType() {
		return type;
	}

	public static KMLFeatureInfo fromJson(JsonParser jsonParser) throws JsonParseException {

		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;
		}
		KMLFeatureInfo kmlFeatureInfo = new KMLFeatureInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("id".equals(name)) {
				kmlFeatureInfo.id = jsonParser.getIntValue();
			} else if ("type".equals(name)) {
				kmlFeatureInfo.type = KMLFeatureInfo.FEATURETYPE.fromString(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
		return kmlFeatureInfo;
	}

}
