package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.CompressedGeometryUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Driving directions provide detailed driving instructions and describe the
 * movement along each portion of the route. This includes information such as
 * geometry, length, time, and driving instruction text that corresponds to a
 * specific portion of the route.
 * 
 */
public class RouteDirection {
	private double length;
	private double time;
	private String text;

	private long eta;
	private RouteManeuverType maneuver;
	private String compressedGeometry;

	/**
	 * This caches the decoded shape. It stays null until getGeometry or setGeometry runs.
	 */
	private transient Geometry geometry = null;

	/**
	 * Both lists start empty. fromJson replaces the strings list when a "strings" key is present.
	 */
	private List<DirectionsString> directionsStrings = new ArrayList<DirectionsString>();
	private List<DirectionsEvent> directionsEvents = new ArrayList<DirectionsEvent>();

	RouteDirection() {
		super();
	}

	/**
	 * Gets the length of the road or movement being described.
	 * 
	 * @return the length of the road or movement being described.
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Gets the travel time for the portion of the route being described.
	 * 
	 * @return the travel time for the portion of the route being described.
	 */
	public double getMinutes() {
		return time;
	}

	/**
	 * Holds the driving instruction strings with their string types.
	 * 
	 * @return List of {@link DirectionsString}
	 */
	public List<DirectionsString> getDirectionsStrings() {
		return directionsStrings;
	}

	/**
	 * Holds the directions events associated with this item.
	 * 
	 * @return List of {@link DirectionsEvent}
	 */
	public List<DirectionsEvent> getDirectionsEvents() {
		return directionsEvents;
	}

	/**
	 * Holds the driving instruction associated with this item with no
	 * formatting.
	 * 
	 * @return the driving instruction text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Holds the estimated time of arrival.
	 * 
	 * @return the estimated time of arrival.
	 */
	public Date getEta() {
		// A new Date is built on every call. An eta never set is 0, which gives the epoch.
		return new Date(eta);
	}

	/**
	 * Holds detailed description of a driving maneuver associated with this
	 * item.
	 * 
	 * @return {@link RouteManeuverType} maneuver type
	 */
	public RouteManeuverType getManeuver() {
		return maneuver;
	}

	/**
	 * Reference to driving direction geometry, decoded lazily from the
	 * compressed geometry.
	 * 
	 * @return Reference to driving direction geometry.
	 */
	public Geometry getGeometry() {
		// A null result is not cached, so the decode is attempted again on the next call.
		if (geometry == null) {
			geometry = CompressedGeometryUtil.decompress(compressedGeometry);
		}
		return geometry;
	}

	/**
	 * Compute the hash code for all the fields
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		// directionsEvents and the cached geometry are left out here, as they are in equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((compressedGeometry == null) ? 0 : compressedGeometry.hashCode());
		result = prime * result + ((directionsStrings == null) ? 0 : directionsStrings.hashCode());
		result = prime * result + (int) (eta ^ (eta >>> 32));
		long temp;
		temp = Double.doubleToLongBits(length);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((maneuver == null) ? 0 : maneuver.hashCode());

		result = prime * result + ((text == null) ? 0 : text.hashCode());
		temp = Double.doubleToLongBits(time);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Indicates if the obj is equal based on the equality of all fields
	 * 
	 * @param obj
	 *            the object to compare to
	 * @return <code>true</code> if the fields are the same
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RouteDirection other = (RouteDirection) obj;
		if (compressedGeometry == null) {
			if (other.compressedGeometry != null) {
				return false;
			}
		} else if (!compressedGeometry.equals(other.compressedGeometry)) {
			return false;
		}
		if (directionsStrings == null) {
			if (other.directionsStrings != null) {
				return false;
			}
		} else if (!directionsStrings.equals(other.directionsStrings)) {
			return false;
		}
		if (eta != other.eta) {
			return false;
		}
		if (Double.doubleToLongBits(length) != Double.doubleToLongBits(other.length)) {
			return false;
		}
		if (maneuver == null) {
			if (other.maneuver != null) {
				return false;
			}
		} else if (!maneuver.equals(other.maneuver)) {
			return false;
		}
		if (text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!text.equals(other.text)) {
			return false;
		}
		if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns A string representation of all the fields
	 */
	@Override
	public String toString() {
		return "RoutingDirection [length=" + length + ", time=" + time + ", text=" + text + ", eta=" + eta
				+ ", maneuver=" + maneuver + ", compressedGeometry=" + compressedGeometry + ", directionsStrings="
				+ directionsStrings + "]";
	}

	void setEta(long eta) {
		this.eta = eta;
	}

	void setTime(double time) {
		this.time = time;
	}

	void setText(String text) {
		this.text = text;
	}

	void setLength(double length) {
		this.length = length;
	}

	void addDirectionsString(String type, String text) {
		// The type must match a DirectionsStringType constant name as valueOf expects. This
		// differs from fromJson, which uses fromString.
		directionsStrings.add(new DirectionsString(DirectionsStringType.valueOf(type), text));
	}

	void setGeometry(byte[] shape) {
		// This replaces any lazily decoded geometry but leaves compressedGeometry as it was, so
		// equality is not affected.
		geometry = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	void setRoutingManeuver(String maneuver) {
		// Enum.valueOf takes constant names such as "TURN_LEFT", not the service strings. Any
		// other value throws IllegalArgumentException.
		this.maneuver = RouteManeuverType.valueOf(maneuver);
	}

	void addDirectionsEvent(DirectionsEvent e) {
		directionsEvents.add(e);
	}

	/**
	 * This returns null unless the parser is at the start of an object. Fields absent from the
	 * JSON keep their defaults.
	 */
	public static RouteDirection fromJson(JsonParser parser) throws JsonParseException {
		RouteDirection rd = null;
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			rd = new RouteDirection();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String currentName = parser.getCurrentName();
				// This moves from the field name to its value token before the value is read.
				parser.nextToken();
				if ("attributes".equals(currentName)) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							currentName = parser.getCurrentName();
							parser.nextToken();
							if ("length".equals(currentName)) {
								rd.length = parser.getDoubleValue();
							} else if ("time".equals(currentName)) {
								rd.time = parser.getDoubleValue();
							} else if ("text".equals(currentName)) {
								rd.text = parser.getText();
							} else if ("ETA".equals(currentName)) {
								rd.eta = parser.getLongValue();
							} else if ("maneuverType".equals(currentName)) {
								// An unrecognised maneuver string leaves maneuver null.
								rd.maneuver = RouteManeuverType.fromString(parser.getText());
							}
						}
					}
				} else if ("compressedGeometry".equals(currentName)) {
					rd.compressedGeometry = parser.getText();
				} else if ("strings".equals(currentName)) {
					// A fresh list is used, so if "strings" appears twice only the last array is
					// kept.
					rd.directionsStrings = new ArrayList<DirectionsString>();
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
								String stringType = null;
								String string = null;
								while (parser.nextToken() != JsonToken.END_OBJECT) {
									currentName = parser.getCurrentName();
									parser.nextToken();
									if ("string".equals(currentName)) {
										string = parser.getText();
									} else if ("stringType".equals(currentName)) {
										stringType = parser.getText();
									}

								}
								// Entries whose type or text is missing or blank are dropped.
								if (stringType != null && stringType.trim().length() != 0 && string != null
										&& string.trim().length() != 0) {
									rd.directionsStrings.add(new DirectionsString(DirectionsStringType
											.fromString(stringType), string));
								}
							}
						}
					}
				} else {
					// skipChildren passes over a nested object or array value and does nothing for
					// a scalar.
					parser.skipChildren();
				}
			}
		}
		return rd;
	}
}
