package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.SpatialFilter;
import com.esri.core.tasks.SpatialRelationship;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * This class is used to specify a layer from a map service that contains the
 * point features that will be used for the route calculation. It aggregates a
 * reference to a map service layer and other properties and constraints to be
 * applied when creating the route features.
 */
public class NAFeaturesAsLayer implements NAFeatures {

	private String layerName = null;

	private String where = null;

	private SpatialFilter spatialFilter = null;
	private Boolean doNotLocateOnRestrictedElements = null;

	/**
	 * Creates an NAFeaturesAsLayer instance that represents features from a
	 * map service.
	 * 
	 */
	public NAFeaturesAsLayer() {

	}
	
	/**
	 * Creates an NAFeaturesAsLayer instance that represents features from a
	 * map service.
	 * 
	 * @param layerName
	 *            The name of the map service layer to be used.
	 */
	public NAFeaturesAsLayer(String layerName) {
		super();
		this.layerName = layerName;
	}

	/**
	 * Creates an NAFeaturesAsLayer instance that represents features from a
	 * map service.
	 * 
	 * @param layerName
	 *            The name of the map service layer to be used.
	 * @param where
	 *            A where clause for filtering features from the features layer.
	 */
	public NAFeaturesAsLayer(String layerName, String where) {
		super();
		this.layerName = layerName;
		this.where = where;
	}

	/**
	 * Creates an NAFeaturesAsLayer instance that represents features from a
	 * map service.
	 * 
	 * @param layerName
	 *            The name of the map service layer to be used.
	 * @param spatialFilter
	 *            A spatial filter for filtering features from the features layer.
	 */
	public NAFeaturesAsLayer(String layerName, SpatialFilter spatialFilter) {
		super();
		this.layerName = layerName;
		this.spatialFilter = spatialFilter;
	}

	/**
	 * Returns the name of the features layer used for route calculation.
	 * 
	 * @return the layer name
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Set the name of thefeatures layer used for route calculation.
	 */
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * Return the SQL WHERE clause for filtering features layer.
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * Set the SQL WHERE clause for filtering features layer.
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Return the spatial filter for filtering features layer.
	 */
	public SpatialFilter getSpatialFilter() {
		return spatialFilter;
	}

	/**
	 * Set the spatial filter for filtering features layer.
	 */
	public void setSpatialFilter(SpatialFilter spatialFilter) {
		this.spatialFilter = spatialFilter;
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

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(writer);
			jsonGen.writeStartObject();
			jsonGen.writeStringField("type", "layer");
			// The layer name is mandatory; null throws IllegalArgumentException, while where and
			// spatialFilter are optional.
			if (layerName == null) {
				throw new IllegalArgumentException("Must specify layer name for route features");
			} else {
				jsonGen.writeStringField("layerName", layerName);
			}
			if (where != null) {
				jsonGen.writeStringField("where", where);
			}
			if (spatialFilter != null) {
				Geometry geom = spatialFilter.getGeometry();
				if (geom != null) {
					SpatialRelationship spatialRel = spatialFilter.getSpatialRelationship();
					try {
						// A geometry that fails to convert is logged and skipped, so the request
						// goes out without a spatial filter instead of failing.
						jsonGen.writeStringField("geometry", GeometryEngine.geometryToJson(null, geom));
						if (spatialRel != null) {
							// spatialRel is written only together with a geometry, and only if
							// that geometry was written first.
							jsonGen.writeStringField("spatialRel", spatialRel.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (doNotLocateOnRestrictedElements != null) {
				jsonGen.writeStringField("doNotLocateOnRestrictedElements", doNotLocateOnRestrictedElements.toString());
			}

			jsonGen.writeEndObject();
			jsonGen.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null and a FALSE flag hash the same.
		result = prime
				* result
				+ (Boolean.TRUE.equals(doNotLocateOnRestrictedElements) ? 1231 : 1237);
		result = prime * result + ((layerName == null) ? 0 : layerName.hashCode());
		result = prime * result
				+ ((spatialFilter == null) ? 0 : spatialFilter.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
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
		NAFeaturesAsLayer other = (NAFeaturesAsLayer) obj;
		// Compares Boolean references, not values.
		if (doNotLocateOnRestrictedElements != other.doNotLocateOnRestrictedElements)
			return false;
		if (layerName == null) {
			if (other.layerName != null)
				return false;
		} else if (!layerName.equals(other.layerName))
			return false;
		if (spatialFilter == null) {
			if (other.spatialFilter != null)
				return false;
		} else if (!spatialFilter.equals(other.spatialFilter))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}
}
