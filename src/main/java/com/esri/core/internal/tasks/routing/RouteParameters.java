package com.esri.core.internal.tasks.routing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAFeaturesAsFeature;
import com.esri.core.tasks.na.NAFeaturesAsLayer;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A route parameter object used to specify parameters to the Route Task object.
 * 
 * To change the values, call set methods on this object.
 */
public class RouteParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * The primitive flags below are sent on every request. Boxed flags, times and strings stay
	 * null until set, and a null value keeps its key out of the request.
	 */
	private NAFeatures stops = null; // The stops to be used as part of the
	// routing operation. Not optional.
	private boolean returnDirections = true; // The flag for whether
	// directions should be
	// returned as part of the
	// routing operation.
	private boolean returnRoutes = true; // The flag for whether routes
	// should be returned as part of the
	// routing operation.
	private boolean returnStops = false; // The flag for whether stops should be
	// returned as part of the routing
	// operation.
	private Boolean ignoreInvalidLocations = null; // Whether input locations
	// that cannot be located are ignored.
	private Boolean findBestSequence = null; // Optimizes the order of the input
	// stops to find the shortest route.
	private Boolean preserveFirstStop = null; // When FindBestSequence is True,
	// PreserveFirstStop determines
	// whether the input locations are
	// considered as a group where the order
	// of all the locations can be changed, or
	// whether the first stop should be
	// explicitly excluded from having its
	// order changed.
	private Boolean preserveLastStop = null; // When FindBestSequence is True,
	// PreserveLastStop determines
	// whether the input locations are
	// considered as a group where the order
	// of all the locations can be changed, or
	// whether the last stop should be
	// explicitly excluded from having its
	// order changed.
	private Boolean useTimeWindows = null; // The time windows are respected if
	// the value is True.
	private Long startTime = null; // The time at which the vehicle starts its
	// route, in milliseconds.
	private String directionsLanguage = null; // The language to be used when
	// returning directions.
	private DirectionsOutputType directionsOutputType = DirectionsOutputType.STANDARD; // The
	// level
	// of
	// detail
	// in
	// the
	// directions
	// produced
	// by
	// the
	// service.
	private String directionsStyleName = null; // The style to be used when
	// returning directions.
	private DirectionsLengthUnit directionsLengthUnit = null; // Units for the
	// length of the directions
	private String directionsTimeAttributeName = null; // A parameter to account
	// for extra time.

	/**
	 * Returns an NAFeatures object which specifies the stops to be used as part
	 * of the routing operation.
	 * 
	 * @return An NAFeatures object representing the stops.
	 */
	public NAFeatures getStops() {
		return this.stops;
	}

	/**
	 * Sets an NAFeatures object which specifies the stops to be used as part of
	 * the routing operation.
	 * 
	 * @param value
	 *            An NAFeatures object representing the stops.
	 */
	public void setStops(NAFeatures value) {
		this.stops = value;
	}

	/**
	 * Returns a flag for whether directions should be returned as part of the
	 * routing operation.
	 * 
	 * @return TRUE if directions should be returned.
	 */
	public boolean getReturnDirections() {
		return this.returnDirections;
	}

	/**
	 * Sets a flag for whether directions should be returned as part of the
	 * routing operation. The value depends on whether you want directions to be
	 * returned.
	 * 
	 * @param value
	 *            True if directions should be returned.
	 */
	public void setReturnDirections(boolean value) {
		this.returnDirections = value;
	}

	/**
	 * Returns a flag for whether routes should be returned as part of the
	 * routing operation.
	 * 
	 * @return TRUE if routes should be returned.
	 */
	public boolean getReturnRoutes() {
		return this.returnRoutes;
	}

	/**
	 * Sets a flag for whether routes should be returned as part of the routing
	 * operation. The value depends on whether you want routes to be returned.
	 * 
	 * @param value
	 *            True if routes should be returned.
	 */
	public void setReturnRoutes(boolean value) {
		this.returnRoutes = value;
	}

	/**
	 * Returns a flag for whether stops should be returned as part of the
	 * routing operation.
	 * 
	 * @return TRUE if stops should be returned.
	 */
	public boolean getReturnStops() {
		return this.returnStops;
	}

	/**
	 * Sets a flag for whether stops should be returned as part of the routing
	 * operation. The value depends on whether you want stops to be returned.
	 * 
	 * @param value
	 *            TRUE if stops should be returned.
	 */
	public void setReturnStops(boolean value) {
		this.returnStops = value;
	}

	/**
	 * Returns whether input locations that cannot be located should be
	 * ignored.
	 * 
	 * @return TRUE if invalid input locations should be ignored.
	 */
	public Boolean getIgnoreInvalidLocations() {
		return this.ignoreInvalidLocations;
	}

	/**
	 * Sets whether input locations that cannot be located should be ignored.
	 * 
	 * @param value
	 *            TRUE if invalid input locations should be ignored.
	 */
	public void setIgnoreInvalidLocations(Boolean value) {
		this.ignoreInvalidLocations = value;
	}

	/**
	 * Returns whether to optimize the order of the input stops to find the
	 * shortest route. If the value is TRUE, finds a good set of routes where
	 * input stops can be reordered.
	 * 
	 * @return TRUE if the task should optimize the order of the input stops to
	 *         find the shortest route.
	 */
	public Boolean getFindBestSequence() {
		return this.findBestSequence;
	}

	/**
	 * Sets whether to optimize the order of the input stops to find the
	 * shortest route. If the value is TRUE, finds a good set of routes where
	 * input stops can be reordered.
	 * 
	 * @param value
	 *            TRUE if the task should optimize the order of the input stops
	 *            to find the shortest route.
	 */
	public void setFindBestSequence(Boolean value) {
		this.findBestSequence = value;
	}

	/**
	 * Returns whether the first stop should be preserved in a fixed position or
	 * if the set of locations should be considered an unordered set.
	 * 
	 * @return TRUE if the task should preserve the first stop.
	 */
	public Boolean getPreserveFirstStop() {
		return this.preserveFirstStop;
	}

	/**
	 * Sets whether the first stop should be preserved in a fixed position or if
	 * the set of locations should be considered an unordered set.
	 * 
	 * @param value
	 *            TRUE if the task should preserve the first stop.
	 */
	public void setPreserveFirstStop(Boolean value) {
		this.preserveFirstStop = value;
	}

	/**
	 * Returns whether the last stop should be preserved in a fixed position or
	 * if the set of locations should be considered an unordered set.
	 * 
	 * @return TRUE if the task should preserve the last stop.
	 */
	public Boolean getPreserveLastStop() {
		return this.preserveLastStop;
	}

	/**
	 * Sets whether the last stop should be preserved in a fixed position or if
	 * the set of locations should be considered an unordered set.
	 * 
	 * @param value
	 *            TRUE if the task should preserve the last stop.
	 */
	public void setPreserveLastStop(Boolean value) {
		this.preserveLastStop = value;
	}

	/**
	 * Returns whether to respect time windows if the value is TRUE.
	 * 
	 * @return TRUE if the task should respect time windows.
	 */
	public Boolean getUseTimeWindows() {
		return this.useTimeWindows;
	}

	/**
	 * Sets whether to respect time windows if the value is TRUE.
	 * 
	 * @param value
	 *            TRUE if the task should respect time windows.
	 */
	public void setUseTimeWindows(Boolean value) {
		this.useTimeWindows = value;
	}

	/**
	 * Returns the time in milliseconds at which the vehicle starts its route.
	 * 
	 * @return the time in milliseconds at which the vehicle starts its route.
	 */
	public Long getStartTime() {
		return this.startTime;
	}

	/**
	 * Sets the time in milliseconds at which the vehicle starts its route.
	 * 
	 * @param time
	 *            the time in milliseconds at which the vehicle starts its
	 *            route.
	 */
	public void setStartTime(Long time) {
		this.startTime = time;
	}

	/**
	 * Returns the language to be used when returning directions.
	 * 
	 * @return the language to be used when returning directions.
	 */
	public String getDirectionsLanguage() {
		return this.directionsLanguage;
	}

	/**
	 * Sets the language to be used when returning directions.
	 * 
	 * @param language
	 *            the language to be used when returning directions.
	 */
	public void setDirectionsLanguage(String language) {
		this.directionsLanguage = language;
	}

	/**
	 * Returns the directions output type.
	 * 
	 * @return the directions output type.
	 */
	public DirectionsOutputType getDirectionsOutputType() {
		return this.directionsOutputType;
	}

	/**
	 * Sets the directions output type.
	 * 
	 * @param type
	 *            the directions output type.
	 */
	public void setDirectionsOutputType(DirectionsOutputType type) {
		this.directionsOutputType = type;
	}

	/**
	 * Returns the name of the style to be used when returning directions.
	 * 
	 * @return the name of the style to be used when returning directions.
	 */
	public String getDirectionsStyleName() {
		return this.directionsStyleName;
	}

	/**
	 * Sets the name of the style to be used when returning directions.
	 * 
	 * @param styleName
	 *            the name of the style to be used when returning directions.
	 */
	public void setDirectionsStyleName(String styleName) {
		this.directionsStyleName = styleName;
	}

	/**
	 * Returns the units for length of the directions.
	 * 
	 * @return the units for length of the directions.
	 */
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return this.directionsLengthUnit;
	}

	/**
	 * Sets the units for length of the directions. The default is null.
	 * 
	 * @param lengthUnit
	 *            the units for length of the directions.
	 */
	public void setDirectionsLengthUnit(DirectionsLengthUnit lengthUnit) {
		this.directionsLengthUnit = lengthUnit;
	}

	/**
	 * Returns the time attribute name to be used for calculating extra travel
	 * time. The default is null.
	 * 
	 * @return the time attribute name to be used for calculating extra travel
	 *         time.
	 */
	public String getDirectionsTimeAttributeName() {
		return this.directionsTimeAttributeName;
	}

	/**
	 * Sets the time attribute name to be used for calculating extra travel
	 * time. The default is null.
	 * 
	 * @param timeAttributeName
	 *            the time attribute name to be used for calculating extra
	 *            travel time.
	 */
	public void setDirectionsTimeAttributeName(String timeAttributeName) {
		this.directionsTimeAttributeName = timeAttributeName;
	}

	/**
	 * Generates the request parameters that will be used to run the Route.
	 * 
	 * @return Map<String,String> map containing required request parameters.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		// mandatory parameters
		LinkedHashMap<String, String> params = (LinkedHashMap<String, String>) getBaseParams(); // sets
		// defaults

		// validate
		if (this.stops == null || !this.hasEnoughStops()) {
			// This is thrown before stops.toJson runs. Null stops, a stops type other than the two
			// recognized classes, or too few point stops all end here.
			throw new IllegalArgumentException(
					"Invalid stops. Need at least two stops in order to perform route solving");
		}

		// set parameters
		params.put("stops", this.stops.toJson());
		// The three return flags are always sent as "true" or "false" because primitives have no
		// unset state.
		params.put("returnDirections", Boolean.toString(this.returnDirections));
		params.put("returnRoutes", Boolean.toString(this.returnRoutes));
		params.put("returnStops", Boolean.toString(this.returnStops));

		// optional start below
		if (this.ignoreInvalidLocations != null) {
			params.put("ignoreInvalidLocations", this.ignoreInvalidLocations.toString());
		}

		if (this.outputLineType != null) {
			params.put("outputLines", this.outputLineType.toString());
		}

		if (this.findBestSequence != null) {
			params.put("findBestSequence", this.findBestSequence.toString());
		}

		if (this.preserveFirstStop != null) {
			params.put("preserveFirstStop", this.preserveFirstStop.toString());
		}

		if (this.preserveLastStop != null) {
			params.put("preserveLastStop", this.preserveLastStop.toString());
		}

		if (this.useTimeWindows != null) {
			params.put("useTimeWindows", this.useTimeWindows.toString());
		}

		if (this.startTime != null) {
			// This is sent as the decimal millisecond count; for example, 1500L becomes "1500".
			params.put("startTime", this.startTime.toString());
		}

		// An empty string is treated like null and omitted; the style name and time attribute name
		// follow the same rule.
		if (this.directionsLanguage != null && this.directionsLanguage.length() > 0) {
			params.put("directionsLanguage", this.directionsLanguage);
		}

		// This key is sent unconditionally, so the field must be non-null whenever the request is
		// built, even though its setter accepts null.
		params.put("directionsOutputType", this.directionsOutputType.toString());

		if (this.directionsStyleName != null && this.directionsStyleName.length() > 0) {
			params.put("directionsStyleName", this.directionsStyleName);
		}

		if (this.directionsLengthUnit != null) {
			params.put("directionsLengthUnits", this.directionsLengthUnit.toString());
		}

		// Directions Time Attribute Name
		if (this.directionsTimeAttributeName != null && this.directionsTimeAttributeName.length() > 0) {
			params.put("directionsTimeAttributeName", this.directionsTimeAttributeName);
		}

		// The cast above makes the map insertion-ordered, so base parameters come first, then
		// these keys in the order they were put.
		return params;
	}

	/**
	 * Determines whether stops has at least 2 stops or the location set
	 * reference is valid.
	 * 
	 * @return true if stops has a URL or at least two features, all of them
	 *         points, or if stops is based on a named layer. False otherwise.
	 */
	private boolean hasEnoughStops() {
		boolean result = false;
		// This matches the exact runtime class by its name, so a subclass of NAFeaturesAsFeature
		// or NAFeaturesAsLayer matches neither branch and the method returns false.
		if (this.stops.getClass().toString().equals("class com.esri.core.tasks.na.NAFeaturesAsFeature")) {
			String url = ((NAFeaturesAsFeature) (this.stops)).getURL();
			List<Graphic> features = ((NAFeaturesAsFeature) (this.stops)).getFeatures();
			// A non-empty URL alone is enough, even with no features; without a URL at least two
			// features are needed. For example, a URL plus one point feature passes, while two
			// features and no URL pass only if both are points.
			if (((url != null && url.length() != 0)) || ((features != null && features.size() >= 2))) {
				result = true;
				// Any supplied feature that is not a point turns the result back to false, even
				// when the URL alone had qualified.
				if (features != null && !features.isEmpty()) {
					for (Iterator<Graphic> i = features.iterator(); i.hasNext();) {
						Graphic g = i.next();
						Geometry geometry = g.getGeometry();
						if (geometry.getType() != Geometry.Type.POINT) {
							result = false;
							break;
						}
					}
				}
			}
		} else if (this.stops.getClass().toString().equals("class com.esri.core.tasks.na.NAFeaturesAsLayer")) {
			String layerName = ((NAFeaturesAsLayer) (this.stops)).getLayerName();
			// A layer reference needs only a non-empty name; no feature count applies to it.
			if (layerName != null && layerName.length() > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Builds parameters from a JSON object whose start is the current token, and returns null when
	 * the parser is not at an object start. Keys not listed, including stops and the return flags,
	 * are skipped and keep their field defaults.
	 */
	public static RouteParameters fromJson(JsonParser jp) throws JsonParseException {
		RouteParameters result = null;
		if (JsonGeneratorUtil.isObjectStart(jp)) {
			result = new RouteParameters();

			while (jp.nextToken() != JsonToken.END_OBJECT) {

				String name = jp.getCurrentName();
				// Moves from the field name to its value; every branch below either reads that
				// value token or skips it.
				jp.nextToken();
				if ("impedance".equals(name)) {
					result.impedance = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
				} else if ("restrictions".equals(name)) {
					result.restrictions = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : readStringArray(jp);
				} else if ("ignoreInvalidLocations".equals(name)) {
					result.ignoreInvalidLocations = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp
							.getBooleanValue();
				} else if ("restrictUTurns".equals(name)) {
					result.restrictUTurns = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : UTurnRestriction
							.get(jp.getText());

				} else if ("accumulateAttributeNames".equals(name)) {
					result.accumulateAttributeNames = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
							: readStringArray(jp);
				} else if ("attributeParameterValues".equals(name)) {
					if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
						result.attributeParameterValues = null;
					} else {
						List<AttributeParameterValue> list = new ArrayList<AttributeParameterValue>();
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								list.add(AttributeParameterValue.fromJson(jp));
							}
						}
						AttributeParameterValue[] newInst = new AttributeParameterValue[list.size()];
						// An empty array is stored as null, so [] and a JSON null read back the
						// same.
						result.attributeParameterValues = list.isEmpty() ? null : list.toArray(newInst);
					}
				} else if ("outputSpatialReference".equals(name)) {
					result.outputSpatialReference = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : SpatialReference
							.fromJson(jp);
				} else if ("useHierarchy".equals(name)) {
					result.useHierarchy = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getBooleanValue();
				}

				else if ("findBestSequence".equals(name)) {
					result.findBestSequence = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getBooleanValue();
				}

				else if ("startTime".equals(name) && jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					// This branch is entered only for an integer token, so a string, float or null
					// startTime falls through to skipChildren and leaves the field null.
					result.startTime = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getLongValue();
				} else if ("useTimeWindows".equals(name)) {
					result.useTimeWindows = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getBooleanValue();
				} else if ("preserveFirstStop".equals(name)) {
					result.preserveFirstStop = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getBooleanValue();
				} else if ("preserveLastStop".equals(name)) {
					result.preserveLastStop = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getBooleanValue();
				} else if ("outputLineType".equals(name)) {
					result.outputLineType = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : NAOutputLine.get(jp
							.getText());
				} else if ("directionsLanguage".equals(name)) {
					result.directionsLanguage = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
				} else if ("directionsLengthUnits".equals(name)) {
					result.directionsLengthUnit = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
							: DirectionsLengthUnit.get(jp.getText());
				} else if ("directionsTimeAttribute".equals(name)) {
					result.directionsTimeAttributeName = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp
							.getText();
				} else {
					// skipChildren passes over the whole nested object or array of an unknown key
					// and does nothing on a scalar, so the next nextToken lands on the following
					// field name.
					jp.skipChildren();
				}
			}
		}
		return result;
	}

	/**
	 * Hashes exactly the fields that equals compares, inherited ones included. A field added to
	 * one method must be added to the other, or equal objects could hash differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the string array by content, matching the Arrays.equals check in
		// equals.
		result = prime * result + Arrays.hashCode(this.accumulateAttributeNames);
		result = prime * result + ((this.attributeParameterValues == null) ? 0 : this.attributeParameterValues
				.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.directionsLanguage == null) ? 0 : this.directionsLanguage.hashCode());
		result = prime * result + ((this.directionsLengthUnit == null) ? 0 : this.directionsLengthUnit.hashCode());
		result = prime * result + ((this.directionsOutputType == null) ? 0 : this.directionsOutputType.hashCode());
		result = prime * result + ((this.directionsStyleName == null) ? 0 : this.directionsStyleName.hashCode());
		result = prime * result
				+ ((this.directionsTimeAttributeName == null) ? 0 : this.directionsTimeAttributeName.hashCode());
		result = prime * result + ((this.findBestSequence == null) ? 0 : this.findBestSequence.hashCode());
		result = prime * result + ((this.ignoreInvalidLocations == null) ? 0 : this.ignoreInvalidLocations.hashCode());
		result = prime * result + ((this.impedance == null) ? 0 : this.impedance.hashCode());
		result = prime * result + ((this.outputSpatialReference == null) ? 0 : this.outputSpatialReference.hashCode());
		result = prime * result + ((this.attributeNames == null) ? 0 : this.attributeNames.hashCode());
		result = prime * result + ((this.travelMode == null) ? 0 : this.travelMode.hashCode());
		result = prime * result + ((this.outputLineType == null) ? 0 : this.outputLineType.hashCode());
		result = prime * result + ((this.polylineBarriers == null) ? 0 : this.polylineBarriers.hashCode());
		result = prime * result + ((this.polygonBarriers == null) ? 0 : this.polygonBarriers.hashCode());
		result = prime * result + ((this.preserveFirstStop == null) ? 0 : this.preserveFirstStop.hashCode());
		result = prime * result + ((this.preserveLastStop == null) ? 0 : this.preserveLastStop.hashCode());
		result = prime * result + ((this.restrictUTurns == null) ? 0 : this.restrictUTurns.hashCode());
		result = prime * result + Arrays.hashCode(this.restrictions);
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.returnPolygons ? 1231 : 1237);
		result = prime * result + (this.returnDirections ? 1231 : 1237);
		result = prime * result + (this.returnBarriers ? 1231 : 1237);
		result = prime * result + (this.returnEmptyRoutes ? 1231 : 1237);
		result = prime * result + (this.returnRoutes ? 1231 : 1237);
		result = prime * result + (this.returnStops ? 1231 : 1237);
		result = prime * result + (this.outputGeometry ? 1231 : 1237);
		result = prime * result + ((this.startTime == null) ? 0 : this.startTime.hashCode());
		result = prime * result + ((this.stops == null) ? 0 : this.stops.hashCode());
		result = prime * result + ((this.useHierarchy == null) ? 0 : this.useHierarchy.hashCode());
		result = prime * result + ((this.useTimeWindows == null) ? 0 : this.useTimeWindows.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match means a subclass instance never equals a RouteParameters, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RouteParameters other = (RouteParameters) obj;
		// Array contents are compared element by element, so two separate arrays holding the same
		// names count as equal.
		if (!Arrays.equals(this.accumulateAttributeNames, other.accumulateAttributeNames)) {
			return false;
		}
		if (this.attributeParameterValues == null) {
			if (other.attributeParameterValues != null) {
				return false;
			}
		} else if (!this.attributeParameterValues.equals(other.attributeParameterValues)) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if (this.directionsLanguage == null) {
			if (other.directionsLanguage != null) {
				return false;
			}
		} else if (!this.directionsLanguage.equals(other.directionsLanguage)) {
			return false;
		}
		if (this.directionsLengthUnit != other.directionsLengthUnit) {
			return false;
		}
		if (this.directionsOutputType != other.directionsOutputType) {
			return false;
		}
		if (this.directionsStyleName == null) {
			if (other.directionsStyleName != null) {
				return false;
			}
		} else if (!this.directionsStyleName.equals(other.directionsStyleName)) {
			return false;
		}
		if (this.directionsTimeAttributeName == null) {
			if (other.directionsTimeAttributeName != null) {
				return false;
			}
		} else if (!this.directionsTimeAttributeName.equals(other.directionsTimeAttributeName)) {
			return false;
		}
		if (this.findBestSequence == null) {
			if (other.findBestSequence != null) {
				return false;
			}
		} else if (!this.findBestSequence.equals(other.findBestSequence)) {
			return false;
		}
		if (this.ignoreInvalidLocations == null) {
			if (other.ignoreInvalidLocations != null) {
				return false;
			}
		} else if (!this.ignoreInvalidLocations.equals(other.ignoreInvalidLocations)) {
			return false;
		}
		if (this.impedance == null) {
			if (other.impedance != null) {
				return false;
			}
		} else if (!this.impedance.equals(other.impedance)) {
			return false;
		}
		if (this.outputSpatialReference == null) {
			if (other.outputSpatialReference != null) {
				return false;
			}
		} else if (!this.outputSpatialReference.equals(other.outputSpatialReference)) {
			return false;
		}
		if (this.attributeNames == null) {
			if (other.attributeNames != null) {
				return false;
			}
		} else if (!this.attributeNames.equals(other.attributeNames)) {
			return false;
		}
		if (this.travelMode != other.travelMode) {
			return false;
		}
		if (this.outputLineType != other.outputLineType) {
			return false;
		}
		if (this.polylineBarriers == null) {
			if (other.polylineBarriers != null) {
				return false;
			}
		} else if (!this.polylineBarriers.equals(other.polylineBarriers)) {
			return false;
		}
		if (this.polygonBarriers == null) {
			if (other.polygonBarriers != null) {
				return false;
			}
		} else if (!this.polygonBarriers.equals(other.polygonBarriers)) {
			return false;
		}
		if (this.preserveFirstStop == null) {
			if (other.preserveFirstStop != null) {
				return false;
			}
		} else if (!this.preserveFirstStop.equals(other.preserveFirstStop)) {
			return false;
		}
		if (this.preserveLastStop == null) {
			if (other.preserveLastStop != null) {
				return false;
			}
		} else if (!this.preserveLastStop.equals(other.preserveLastStop)) {
			return false;
		}
		if (this.restrictUTurns != other.restrictUTurns) {
			return false;
		}
		if (!Arrays.equals(this.restrictions, other.restrictions)) {
			return false;
		}
		if (this.returnPolygons != other.returnPolygons) {
			return false;
		}
		if (this.returnDirections != other.returnDirections) {
			return false;
		}
		if (this.returnBarriers != other.returnBarriers) {
			return false;
		}
		if (this.returnEmptyRoutes != other.returnEmptyRoutes) {
			return false;
		}
		if (this.returnRoutes != other.returnRoutes) {
			return false;
		}
		if (this.returnStops != other.returnStops) {
			return false;
		}
		if (this.outputGeometry != other.outputGeometry) {
			return false;
		}
		if (this.startTime == null) {
			if (other.startTime != null) {
				return false;
			}
		} else if (!this.startTime.equals(other.startTime)) {
			return false;
		}
		if (this.stops == null) {
			if (other.stops != null) {
				return false;
			}
		} else if (!this.stops.equals(other.stops)) {
			return false;
		}
		if (this.useHierarchy == null) {
			if (other.useHierarchy != null) {
				return false;
			}
		} else if (!this.useHierarchy.equals(other.useHierarchy)) {
			return false;
		}
		if (this.useTimeWindows == null) {
			if (other.useTimeWindows != null) {
				return false;
			}
		} else if (!this.useTimeWindows.equals(other.useTimeWindows)) {
			return false;
		}
		return true;
	}

}
