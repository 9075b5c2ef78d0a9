/*
 * Reads a KML ground overlay from JSON into text fields, an id, a rotation, a visibility flag and
 * an extent. fromJson walks the object's keys once. For "extent" it also walks one nested object,
 * building an Envelope from the xmin, xmax, ymin and ymax values there. The spatial reference
 * found inside that object goes onto the overlay itself, so getExtent and getSpatialReference
 * together describe the covered area.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroundOverlayInfo {
	private String balloonStyleText;
	private String description;
	private com.esri.core.geometry.SpatialReference spatialReference;
	private Envelope extent;
	private String href;
	private int id;
	private String name;
	private String snippet;
	private float rotation;
	private boolean visibility;
	
	/**
	 * Package-private, so instances come from fromJson or from classes in the same package.
	 */
	GroundOverlayInfo(){
		
	}
	
	public String getBalloonStyleText() {
		return balloonStyleText;
	}
	
	public String getDescription() {
		return description;
	}

	public com.esri.core.geometry.SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Returns extent of the overlay.
	 * @return extent of the overlay.
	 */
	public Envelope getExtent() {
		return extent;
	}

	public String getHref() {
		return href;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getRotation() {
		return rotation;
	}
	
	public boolean isVisibility() {
		return visibility;
	}

	public static GroundOverlayInfo fromJson(JsonParser jsonParser) throws JsonParseException {

		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;
		}
		GroundOverlayInfo overlayInfo = new GroundOverlayInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("balloonStyleText".equals(name)) {
				overlayInfo.balloonStyleText = jsonParser.getText();
			} else if ("description".equals(name)) {
				overlayInfo.description = jsonParser.getText();
			} else if ("extent".equals(name)) {
			    // A non-object extent is skipped whole and extent stays null; an object, even one
			    // holding none of the four bounds, still produces an Envelope.
			    if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
					jsonParser.skipChildren();
			    } else {
			    	Envelope env = new Envelope();
			    	
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String extentField = jsonParser.getCurrentName();
						jsonParser.nextToken();

						if ("spatialReference".equals(extentField)) {
							// The spatial reference is stored on the overlay, not on the Envelope,
							// which receives only the four bounds.
							overlayInfo.spatialReference = SpatialReference.fromJson(jsonParser);
						} else if ("xmax".equals(extentField)) {
							env.setXMax(jsonParser.getDoubleValue());
						}  else if ("xmin".equals(extentField)) {
							env.setXMin(jsonParser.getDoubleValue());
						}
						else if ("ymax".equals(extentField)) {
							env.setYMax(jsonParser.getDoubleValue());
						}
						else if ("ymin".equals(extentField)) {
							env.setYMin(jsonParser.getDoubleValue());
						}
						else {
							// Skipping children keeps nested values under unknown extent keys from
							// being read as key names.
							jsonParser.skipChildren();
						}
					}					
					
					overlayInfo.extent = env;
				}
			} else if ("href".equals(name)) {
				overlayInfo.href = jsonParser.getText();
			}
			else if ("id".equals(name)) {
				overlayInfo.id = jsonParser.getIntValue();
			}
			else if ("name".equals(name)) {
				overlayInfo.name = jsonParser.getText();
			}
			else if ("rotation".equals(name)) {
				overlayInfo.rotation = jsonParser.getFloatValue();
			}
			else if ("snippet".equals(name)) {
				// A JSON null value leaves snippet null rather than storing the parser's text for
				// that token.
				if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
					overlayInfo.snippet = jsonParser.getText();
				}
			}
			else if ("visibility".equals(name)) {
				// Any positive number counts as visible: 1 gives true, 0 gives false.
				overlayInfo.visibility = jsonParser.getIntValue() > 0 ? true : false;
			}
		}
		return overlayInfo;
	}

}
