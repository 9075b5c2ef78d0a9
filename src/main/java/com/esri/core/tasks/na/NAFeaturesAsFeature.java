package com.esri.core.tasks.na;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;

/**
 * This class is used to specify a list of points. It aggregates a list of
 * points with other properties and constraints that can be set for the route
 * features.
 */
public class NAFeaturesAsFeature implements NAFeatures {

	/**
	 * May become null through the list constructors; every mutator recreates the list on null.
	 */
	private List<Graphic> mFeatures = new ArrayList<Graphic>();
	private boolean hasZ = false;
	private Boolean doNotLocateOnRestrictedElements = null;
	private boolean compressedRequest = false;
	private String url = null;
	private SpatialReference spatialRef = null;

	/**
	 * Creates an NAFeaturesAsFeature instance that represents features set.
	 */
	public NAFeaturesAsFeature() {
	}
	
	/**
	 * Creates an NAFeaturesAsFeature instance that represents features set.
	 * 
	 * @param url
	 *            URL of resource layer or map service endpoint.
	 */
	public NAFeaturesAsFeature(String url) {
		super();
		this.url = url;
	}

	/**
	 * Creates an NAFeaturesAsFeature instance that represents features set.
	 * 
	 * @param url
	 *            URL of resource layer or map service endpoint.
	 * @param hasZ
	 * @param doNotLocateOnRestrictedElements
	 */
	public NAFeaturesAsFeature(String url, boolean hasZ,
			boolean doNotLocateOnRestrictedElements) {
		super();
		this.url = url;
		this.hasZ = hasZ;
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;
	}
	
	/**
	 * Creates an NAFeaturesAsFeature instance that represents features set.
	 * 
	 * @param features
	 *            Points represented as Graphics.
	 */
	public NAFeaturesAsFeature(List<Graphic> features) {
		super();
		// The caller's list is stored as given, so later changes by either side affect this
		// object.
		this.mFeatures = features;
	}

	/**
	 * Creates an NAFeaturesAsFeature instance that represents features set.
	 * 
	 * @param features
	 *            Points represented as Graphics.
	 * @param hasZ
	 * @param doNotLocateOnRestrictedElements
	 */
	public NAFeaturesAsFeature(List<Graphic> features, boolean hasZ,
			boolean doNotLocateOnRestrictedElements) {
		super();
		this.mFeatures = features;
		this.hasZ = hasZ;
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;
	}

	/**
	 * Add a new feature to the features list.
	 * 
	 * @param feature
	 *            Valid Graphic.
	 * @see Graphic
	 */
	public void addFeature(Graphic feature) {
		// Null features are dropped silently here and in addFeatures.
		if (feature == null)
			return;
		if (mFeatures == null)
			mFeatures = new ArrayList<Graphic>();
		mFeatures.add(feature);
	}

	/**
	 * Add a new feature to the features list.
	 * 
	 * @param feature
	 *            Valid feature.
	 * @see StopGraphic
	 */
	public void addFeature(StopGraphic feature) {
		addFeature((Graphic) feature);
	}

	/**
	 * Add an array of features to the features list.
	 * 
	 * @param features
	 *            Valid array of Graphic objects.
	 * @see Graphic
	 */
	public void addFeatures(Graphic[] features) {
		if (features == null)
			return;
		if (mFeatures == null)
			mFeatures = new ArrayList<Graphic>();
		for (Graphic f : features)
			if (f != null)
				mFeatures.add(f);
	}
	
	/**
	 * Add an array of features to the features list.
	 * 
	 * @param features
	 *            Valid array of features.
	 * @see StopGraphic
	 */
	public void addFeatures(StopGraphic[] features) {
		// The cast never fails, since a StopGraphic array is a Graphic array.
		addFeatures((Graphic[]) features);
	}

	/**
	 * Returns the features list used for route calculation.
	 * 
	 * @return List[Graphic]
	 * @see Graphic
	 */
	public List<Graphic> getFeatures() {
		return mFeatures;
	}

	/**
	 * Sets the features used for route calculation.
	 * 
	 * <p>
	 * If the features list was initialized, all the current features will be
	 * removed.
	 * 
	 * @param features
	 *            An array of point Graphics.
	 * @see Graphic
	 */
	public void setFeatures(Graphic[] features) {
		if (mFeatures == null)
			mFeatures = new ArrayList<Graphic>();
		else
			mFeatures.clear();
		addFeatures(features);
	}
	
	/**
	 * Sets the features used for route calculation.
	 * 
	 * <p>
	 * If the features list was initialized, all the current features will be
	 * removed.
	 * 
	 * @param features
	 *            An array of features
	 * @see StopGraphic
	 */
	public void setFeatures(StopGraphic[] features) {
		setFeatures((Graphic[]) features);
	}
	
	/**
	 * Clear the features list.
	 */
	public void clearFeatures() {
		if (mFeatures != null)
			mFeatures.clear();
	}

	/**
	 * Returns the spatial reference of used for route calculation.
	 * 
	 * @return SpatialReference
	 * @see SpatialReference
	 */
	public SpatialReference getSpatialReference() {
		return spatialRef;
	}

	/**
	 * Set the spatial reference of the points that are going to be used for the
	 * route calculation. A null value is ignored.
	 * 
	 * @param spatialReference
	 * @see SpatialReference
	 */
	public void setSpatialReference(SpatialReference spatialReference) {
		// A null argument leaves the current reference in place, so it cannot be cleared this way.
		if (spatialReference != null)
			this.spatialRef = spatialReference;
	}

	/**
	 * Return the URL of resource layer or map service endpoint.
	 * 
	 * @return HTTP URL of the service
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Set the URL of resource layer or map service endpoint.
	 * 
	 * @param url
	 *            URL of resource layer or map service endpoint.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Returns the has ZS value.
	 * 
	 * @return true if z value exists.
	 */
	public boolean isHasZ() {
		return hasZ;
	}

	/**
	 * Set the hasZs value.
	 * 
	 * @param hasZ
	 *            If true, inputFeatures based with Z values.
	 */
	public void setHasZ(boolean hasZ) {
		this.hasZ = hasZ;
	}

	/**
	 * Indicates whether to search for an alternate location for features that
	 * are located on restricted elements.
	 * <p>
	 * If returns null, the value is not sent.
	 * 
	 * @return If returned True, Do not locate inputs on restricted elements; if
	 *         false, search for alternate locations for features on restricted
	 *         elements.
	 */
	public Boolean isDoNotLocateOnRestrictedElements() {
		return doNotLocateOnRestrictedElements;
	}

	/**
	 * Set whether to search for an alternate location for features that are
	 * located on restricted elements. If sets to null, the value is not sent.
	 * 
	 * @param doNotLocateOnRestrictedElements
	 *            If true, Do not locate inputs on restricted elements; if
	 *            false, search for alternate locations for features on
	 *            restricted elements.
	 */
	public void setDoNotLocateOnRestrictedElements(
			Boolean doNotLocateOnRestrictedElements) {
		this.doNotLocateOnRestrictedElements = doNotLocateOnRestrictedElements;
	}
	
	/**
	 * @return see compressedRequest
	 */
	public boolean isCompressedRequest() {
		return compressedRequest;
	}

	/**
	 * See compressedRequest. False by default.
	 * 
	 * @param compressedRequest
	 */
	public void setCompressedRequest(boolean compressedRequest) {
		this.compressedRequest = compressedRequest;
	}

	@Override
	public String toJson() {
		String featureParameterArg = null;
		// Compressed form lists points as "x,y[,z]" joined by ";", for example "1.0,2.0;3.0,4.0";
		// each geometry must be a Point or the cast throws.
		if (compressedRequest) {
			StringBuilder sbcompressedGeometry = new StringBuilder();
			if (mFeatures != null) {
				for (Graphic graphic : mFeatures) {
					Point point = (Point) graphic.getGeometry();
					sbcompressedGeometry.append(point.getX());
					sbcompressedGeometry.append(",");
					sbcompressedGeometry.append(point.getY());
					if (hasZ) {
						sbcompressedGeometry.append(",");
						sbcompressedGeometry.append((point.getZ()));
					}
					sbcompressedGeometry.append(";");
				}
			}
			// Drops the trailing ";"; an empty or null list yields an empty string rather than an
			// exception.
			if (sbcompressedGeometry.length() > 0)
				sbcompressedGeometry.deleteCharAt(sbcompressedGeometry.length() - 1);
			featureParameterArg = sbcompressedGeometry.toString();
		} else {
			StringWriter writer = new StringWriter();
			try {
				JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
				jsonGen.writeStartObject();
				jsonGen.writeStringField("type", "features");
				
				// A non-empty URL takes precedence, and then the feature list and hasZ are not
				// written.
				if (url != null && url.length() > 0) {
					jsonGen.writeStringField("url", url);
				} else {
					// hasZ is written as the string "true" or "false", not a JSON boolean.
					jsonGen.writeStringField("hasZ", Boolean.toString(hasZ));
					if (mFeatures != null && mFeatures.size() > 0) {
						
						jsonGen.writeArrayFieldStart("features");
						for (Graphic f : mFeatures)
							jsonGen.writeRawValue(JsonGeneratorUtil.graphicToJson(f, spatialRef));
						jsonGen.writeEndArray();
					} else {
						// Raised only in the non-compressed form; compressed output with no
						// features returns an empty string.
						throw new IllegalArgumentException("Must specify a url or at least one feature");
					}
				}

				if (doNotLocateOnRestrictedElements != null) {
					jsonGen.writeStringField("doNotLocateOnRestrictedElements",
							doNotLocateOnRestrictedElements.toString());
				}

				jsonGen.writeEndObject();
				jsonGen.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			featureParameterArg = writer.toString();
		}
		return featureParameterArg;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null and a FALSE flag hash the same; compressedRequest is excluded from both hashCode
		// and equals.
		result = prime
				* result
				+ (Boolean.TRUE.equals(doNotLocateOnRestrictedElements) ? 1231 : 1237);
		result = prime * result + ((hasZ == true) ? 1231 : 1237);
		result = prime * result
				+ ((mFeatures == null) ? 0 : mFeatures.hashCode());
		result = prime * result
				+ ((spatialRef == null) ? 0 : spatialRef.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NAFeaturesAsFeature other = (NAFeaturesAsFeature) obj;
		// Compares Boolean references, not values.
		if (doNotLocateOnRestrictedElements != other.doNotLocateOnRestrictedElements)
			return false;
		if (hasZ != other.hasZ)
			return false;
		if (mFeatures == null) {
			if (other.mFeatures != null)
				return false;
		} else if (!mFeatures.equals(other.mFeatures))
			return false;
		if (spatialRef == null) {
			if (other.spatialRef != null)
				return false;
		} else if (!spatialRef.equals(other.spatialRef))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
