package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParams;

import java.util.LinkedHashMap;

/**
 * Parameters for the Locator Task findSuggestions method of a geocode service.
 */
public class LocatorSuggestionParameters {

  private static final String CATEGORY_KEY = "category";
  private static final String DISTANCE_KEY = "distance";
  private static final String LOCATION_KEY = "location";
  private static final String TEXT_KEY = "text";
  private static final String SEARCH_EXTENT_KEY = "searchExtent";
  private static final String MAX_SUGGESTIONS_KEY = "maxSuggestions";
  private static final String COUNTRY_CODE_KEY = "countryCode";
  
  /**
   * Reported by getDistance while no distance is set, but never sent in the request parameters.
   */
  private static final double DEFAULT_DISTANCE = 2000;
  private static final int DEFAULT_MAX_SUGGESTIONS = 5;

  private String mText;
  private Point mLocation;
  private SpatialReference mLocationSpatialReference;
  /**
   * Null means "not set", so the request leaves the distance out; 0 and other values are sent as
   * given.
   */
  private Double mDistance = null;
  private String mCategory;
  private Envelope mSearchExtent;
  private SpatialReference mSearchExtentSpatialReference;
  /**
   * Null means "not set": getMaxSuggestions reports 5, yet the request leaves the parameter out.
   */
  private Integer mMaxSuggestions;
  private String mCountryCode;

  /**
   * Constructs {@link LocatorSuggestionParameters}.
   * 
   * @param text The input text for which the suggestion list is returned.
   */
  public LocatorSuggestionParameters(String text) {
    mText = text;
  }

  /**
   * Sets the input text
   * @param text
   */
  public void setText(String text) {
    mText = text;
  }
  
  /**
   * Gets the input text
   * @return The input text
   */
  public String getText() {
    return mText;
  }

  /**
   * Gets the bias location of all the returned suggestion.
   * @return The point location
   */
  public Point getLocation() {
    return mLocation;
  }

  /**
   * Sets the bias location of all the returned suggestion.
   * @param location  The point location
   * @param spatialReference The spatial reference associated with the location
   */
  public void setLocation(Point location,
      SpatialReference spatialReference) {
    mLocation = location;
    // The spatial reference is written into the location JSON; passing null leaves it out of that
    // JSON.
    mLocationSpatialReference = spatialReference;
  }
  
  /**
   * Sets the distance buffer around the input location when calculating the returned suggestions.
   * @param distance The distance.
   */
  public void setDistance(double distance) {
    mDistance = distance;
  }
  
  /**
   * Gets the location distance buffer.
   * @return The distance.
   */
  public double getDistance() {
    // Reports 2000 while no distance is set, even though nothing is sent in that case.
    return mDistance == null ? DEFAULT_DISTANCE : mDistance;
  }
  
  /**
   * Gets the input category.
   * @return The category string.
   */
  public String getCategory() {
    return mCategory;
  }
  
  /**
   * Sets an input category.
   * @param category The category string.
   */
  public void setCategory(String category) {
    mCategory = category;
  }
  
  /**
   * Gets the search extent.
   * @return The search extent envelope.
   */
  public Envelope getSearchExtent() {
    return mSearchExtent;
  }
  
  /**
   * Sets the search extent.  
   * @param envelope The search extent envelope.
   * @param spatialReference The spatial reference associated with the search extent envelope.
   */
  public void setSearchExtent(Envelope envelope, SpatialReference spatialReference) {
    mSearchExtent = envelope;
    mSearchExtentSpatialReference = spatialReference;
  }
  
  /**
   * Gets the maximum number of suggestions.
   * @return The maximum number requested to be returned.
   */
  public int getMaxSuggestions() {
    return mMaxSuggestions == null ? DEFAULT_MAX_SUGGESTIONS : mMaxSuggestions;
  }

  /**
   * Sets the maximum number of suggestions.  
   * @param maxSuggestions  The maximum number requested to be returned.
   */
  public void setMaxSuggestions(int maxSuggestions) {
    mMaxSuggestions = maxSuggestions;
  }
  
  /**
   * Gets the country code filter.
   * @return THe country code.
   */
  public String getCountryCode() {
    return mCountryCode;
  }
  
  /**
   * Sets the country code filter.
   * @param code  The country code.
   */
  public void setCountryCode(String code) {
    mCountryCode = code;
  }

  /**
   * Constructs internal parameters map.
   * @return The FindParams instance.
   */
  FindParams getInternalParameters() {
    FindParams params = new FindParams();
    // A LinkedHashMap keeps the insertion order below, so the parameters come out as text,
    // location, distance, category, extent, count, country.
    params.additionalParams = new LinkedHashMap<String, String>();
    if (mText != null)
      params.additionalParams.put(TEXT_KEY, mText);
    if (mLocation != null) {
      params.additionalParams.put(LOCATION_KEY, GeometryEngine.geometryToJson(
          mLocationSpatialReference, mLocation));
      // A distance is only sent along with a location; without a location it is dropped.
      if (mDistance != null)
        params.additionalParams.put(DISTANCE_KEY, String.valueOf(mDistance));
    }
    if (mCategory != null)
      params.additionalParams.put(CATEGORY_KEY, mCategory);
    if (mSearchExtent != null)
      params.additionalParams.put(SEARCH_EXTENT_KEY, GeometryEngine
          .geometryToJson(mSearchExtentSpatialReference, mSearchExtent));
    // Sends only an explicitly set count, not the default of 5.
    if (mMaxSuggestions != null)
      params.additionalParams.put(MAX_SUGGESTIONS_KEY, String.valueOf(mMaxSuggestions));
    if (mCountryCode != null)
      params.additionalParams.put(COUNTRY_CODE_KEY, mCountryCode);
    return params;
  }
}
