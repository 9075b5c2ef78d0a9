package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParams;

import java.util.HashMap;
import java.util.List;

/**
 * Parameters for performing text search with {@link Locator#find(LocatorFindParameters)} function.
 */
public class LocatorFindParameters
{
  private static final String BBOX_KEY = "bbox";
  private static final String DISTANCE_KEY = "distance";
  private static final String LOCATION_KEY = "location";
  private static final String MAGIC_KEY_KEY = "magicKey";
  private static final String MAX_LOCATION_KEY = "maxLocations";
  private static final String SOURCE_COUNTRY_KEY = "sourceCountry";
  private static final String TEXT_KEY = "text";

  /**
	 * Create new instance of LocatorFindParameters with specified text to search
	 * @param text the text to search
	 */
	public LocatorFindParameters(String text)
	{
		super();
		this.text = text;
	}

	private String text = null;
	private String magicKey = null;
	/**
	 * Defaults to 10; a value of zero or less leaves maxLocations out of the request so the
	 * service default applies.
	 */
	private int maxLocations = 10;
	private String sourceCountry;
	private Envelope searchExtent;
	/**
	 * Shared by setSearchExtent and setLocation: whichever is called last decides the reference
	 * used to serialize both the extent and the location.
	 */
	private SpatialReference inSR;
	private Point location;
	private double distance;
	private SpatialReference outSR;
	private List<String> outFields;

	/**
	 * Gets the source country for the search.
	 * 
	 * @return the source country
	 */
	public String getSourceCountry()
	{
		return sourceCountry;
	}

	/**
	 * Sets the source country for the search.
	 * 
	 * @param sourceCountry
	 *            the source country
	 */
	public void setSourceCountry(String sourceCountry)
	{
		this.sourceCountry = sourceCountry;
	}

	/**
	 * Gets the spatial reference for the search extent
	 * @return the input spatial reference
	 */
	public SpatialReference getInSR()
	{
		return inSR;
	}

	/**
	 * Gets the search extent.
	 * 
	 * @return the search extent
	 */
	public Envelope getSearchExtent()
	{
		return searchExtent;
	}

	/**
	 * Sets the search extent.
	 * 
	 * @param searchExtent
	 *            the search extent
	 * @param inSR
	 *            the input spatial reference
	 */
	public void setSearchExtent(Envelope searchExtent, SpatialReference inSR)
	{
		this.searchExtent = searchExtent;
		this.inSR        = inSR;
	}

	/**
	 * Gets the spatial reference to output the geometry
	 * @return the output spatial reference
	 */
	public SpatialReference getOutSR()
	{
		return outSR;
	}

	/**
	 * Sets the spatial reference to output the geometry
	 * @param outSR
	 *            the output spatial reference
	 */
	public void setOutSR(SpatialReference outSR)
	{
		this.outSR = outSR;
	}

	/**
	 * Gets the list of feature fields to be included to the result
	 * @return the output fields to return
	 */
	public List<String> getOutFields()
	{
		return outFields;
	}

	/**
	 * Sets the list of feature fields to be included to query
	 * @param outFields
	 *            the output fields to return
	 */
	public void setOutFields(List<String> outFields)
	{
		this.outFields = outFields;
	}

	/**
	 * Gets the text to search.
	 * 
	 * @return the search text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text to search.
	 * 
	 * @param text
	 *            the search text
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Gets the max number of locations that might be returned. 
	 * 
	 * @return The number of locations to size.
	 */
	public int getMaxLocations()
	{
		return maxLocations;
	}

	/**
	 * Sets the max number of locations that might be returned. 
	 * 
	 * @param maxLocations The number of locations to size.
	 */
	public void setMaxLocations(int maxLocations)
	{
		this.maxLocations = maxLocations;
	}
	
	/**
	 * Gets the location of the centre of a search proximity in mapPoint. 
	 * 
	 * @return The location of the centre of a search proximity in mapPoint.
	 */
	public Point getLocation()
	{
		return location;
	}

	/**
	 * Sets the location of the centre of a search proximity in mapPoint. 
	 * 
	 * @param location  The location of the centre of a search proximity in mapPoint.
   * @param inSR      Spatial reference the point location
	 */
	public void setLocation(Point location, SpatialReference inSR)
	{
		this.location = location;
		this.inSR     = inSR;
	}

	/**
	 * Gets the distance from a location that should be used as a search proximity for resolving location address nodes. 
	 * 
	 * @return The distance from a location that should be used as a search proximity for resolving location address nodes.
	 */
	public double getDistance()
	{
		return distance;
	}

	/**
	 * Sets the distance from a location that should be used as a search proximity for resolving location address nodes. 
	 * 
	 * @param distance  The distance from a location that should be used as a search proximity for resolving location address nodes.
	 */
	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	/**
	 * Sets the magic key of suggested result.
	 * @param magicKey the magic key
	 */
	void setMagicKey(String magicKey)
	{
		this.magicKey = magicKey;
	}
	
	/**
	 * Builds the request fields. Optional entries are added only when set, so unset values are
	 * left out instead of being sent empty.
	 */
	FindParams getParams()
  {
		FindParams params = new FindParams();
		params.additionalParams = new HashMap<String, String>();
		// Text is always put, even when null.
		params.additionalParams.put(TEXT_KEY, getText());
		
		Envelope searchExtent = getSearchExtent();
		
		// The extent is sent only when it is non-empty and has a spatial reference; an extent set
		// with a null reference is silently dropped.
		if (searchExtent != null && !searchExtent.isEmpty() && getInSR() != null) {
			String jsonEnv = GeometryEngine.geometryToJson(getInSR(), searchExtent);
			params.additionalParams.put(BBOX_KEY, jsonEnv);
		}
		
		if (maxLocations > 0)
			params.additionalParams.put(MAX_LOCATION_KEY, String.valueOf(maxLocations));
		if (sourceCountry != null && sourceCountry.length() > 0)
			params.additionalParams.put(SOURCE_COUNTRY_KEY, getSourceCountry());
		
		if (location != null) {
			// Serialized with getInSR(), which may come from a later setSearchExtent call rather
			// than from setLocation.
			params.additionalParams.put(LOCATION_KEY, GeometryEngine.geometryToJson(getInSR(), location));
			// Distance is only meaningful with a location; zero or negative values are omitted.
			if (distance > 0)
				params.additionalParams.put(DISTANCE_KEY, String.valueOf(distance));
		}
		
		// Set only through the package-private setter, for finds built from a suggestion result.
		if (magicKey != null)
			params.additionalParams.put(MAGIC_KEY_KEY, magicKey);
		
		// The list and reference objects are shared with FindParams, not copied, so later changes
		// to them show through.
		params.outFields = getOutFields();
		params.outSpatialReference = getOutSR();
		
		return params;
  }

	@Override
	public String toString()
	{
		return "LocatorFindParameters [text=" + text + ", maxLocations="
				+ maxLocations + ", sourceCountry=" + sourceCountry
				+ ", searchExtent=" + searchExtent + ", inSR="
				+ inSR + ", location=" + location
				+ ", distance=" + distance
				+ ", outSR=" + outSR
				+ ", outFields=" + outFields + "]";
	}

	/**
	 * Leaves out distance and magicKey, which equals checks or ignores. Objects that differ only
	 * in those fields still get the same hash, which is allowed.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
    result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
		result = prime * result + maxLocations;
		result = prime * result + ((outFields == null) ? 0 : outFields.hashCode());
		result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
		result = prime * result
				+ ((searchExtent == null) ? 0 : searchExtent.hashCode());
		result = prime * result
				+ ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		return result;
	}

	/**
	 * Compares the same fields as hashCode plus distance; magicKey is not compared, so parameters
	 * that differ only in magic key count as equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorFindParameters other = (LocatorFindParameters) obj;
    if (inSR == null)
    {
      if (other.inSR != null)
        return false;
    }
    else if (!inSR.equals(other.inSR))
      return false;
		if (maxLocations != other.maxLocations)
			return false;
		if (outFields == null) {
			if (other.outFields != null)
				return false;
		} else if (!outFields.equals(other.outFields))
			return false;
		if (outSR == null) {
			if (other.outSR != null)
				return false;
		} else if (!outSR.equals(other.outSR))
			return false;
		if (searchExtent == null) {
			if (other.searchExtent != null)
				return false;
		} else if (!searchExtent.equals(other.searchExtent))
			return false;
		if (sourceCountry == null) {
			if (other.sourceCountry != null)
				return false;
		} else if (!sourceCountry.equals(other.sourceCountry))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
    if (location == null) {
      if (other.location != null)
        return false;
    } else if (!location.equals(other.location))
      return false;
		// Exact double comparison; for example 0.1 + 0.2 does not equal 0.3.
		if (distance != other.distance)
			return false;
		return true;
	}
	
}
