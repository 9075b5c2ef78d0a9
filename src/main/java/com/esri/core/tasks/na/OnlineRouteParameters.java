package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.na.OnlineParams;

import java.util.Date;

class OnlineRouteParameters extends NAParameters implements RouteParameters {

  public OnlineRouteParameters() {
    // Subclasses of the base accessors depend on this being an OnlineParams; the casts below fail
    // otherwise.
    _params = new OnlineParams();
  }

  /**
   * Package-private access to the backing params, which the request needs for sending the solve.
   */
  OnlineParams getParams() {
    return (OnlineParams) _params;
  }
  
  @Override
  public NAFeatures getStops() {
    return ((OnlineParams) _params).getStops();
  }

  @Override
  public void setStops(NAFeatures stops) {
    ((OnlineParams) _params).setStops(stops);
  }
  
  @Override
  public boolean isReturnDirections() {
    return ((OnlineParams) _params).isReturnDirections();
  }

  @Override
  public void setReturnDirections(boolean returnDirections) {
    ((OnlineParams) _params).setReturnDirections(returnDirections);
  }

  @Override
  public boolean isReturnRoutes() {
    return ((OnlineParams) _params).isReturnRoutes();
  }

  @Override
  public void setReturnRoutes(boolean returnRoutes) {
    ((OnlineParams) _params).setReturnRoutes(returnRoutes);
  }

  @Override
  public boolean isReturnStops() {
    return ((OnlineParams) _params).isReturnStops();
  }

  @Override
  public void setReturnStops(boolean returnStops) {
    ((OnlineParams) _params).setReturnStops(returnStops);
  }

  @Override
  public boolean getIgnoreInvalidLocations() {
    return ((OnlineParams) _params).getIgnoreInvalidLocations();
  }

  @Override
  public void setIgnoreInvalidLocations(Boolean ignoreInvalid) {
    ((OnlineParams) _params).setIgnoreInvalidLocations(ignoreInvalid);
  }

  @Override
  public boolean getFindBestSequence() {
    return ((OnlineParams) _params).getFindBestSequence();
  }

  @Override
  public void setFindBestSequence(Boolean findBest) {
    ((OnlineParams) _params).setFindBestSequence(findBest);
  }

  @Override
  public boolean getPreserveFirstStop() {
    return ((OnlineParams) _params).getPreserveFirstStop();
  }

  @Override
  public void setPreserveFirstStop(Boolean preserve) {
    ((OnlineParams) _params).setPreserveFirstStop(preserve);
  }

  @Override
  public boolean getPreserveLastStop() {
    return ((OnlineParams) _params).getPreserveLastStop();
  }

  @Override
  public void setPreserveLastStop(Boolean preserve) {
    ((OnlineParams) _params).setPreserveLastStop(preserve);
  }

  @Override
  public boolean getUseTimeWindows() {
    return ((OnlineParams) _params).getUseTimeWindows();
  }

  @Override
  public void setUseTimeWindows(Boolean useTime) {
    ((OnlineParams) _params).setUseTimeWindows(useTime);
  }
  
  @Override
  public Date getStartTime() {
    // A start time of 0 is stored for "unset", so this gives null; an actual epoch-zero date
    // cannot be told apart from unset.
    long time = ((OnlineParams) _params).getStartTime();
    return time == 0 ? null : new Date(time);
  }

  @Override
  public void setStartTime(Date date) {
    // A null date is stored as 0, the same sentinel the getter maps back to null.
    long time = date == null ? 0 : date.getTime();
    ((OnlineParams) _params).setStartTime(Long.valueOf(time));
  }


  @Override
  public String getDirectionsLanguage() {
    return ((OnlineParams) _params).getDirectionsLanguage();
  }

  @Override
  public void setDirectionsLanguage(String directionsLanguage) {
    ((OnlineParams) _params).setDirectionsLanguage(directionsLanguage);
  }

  @Override
  public DirectionsOutputType getDirectionsOutputType() {
    return ((OnlineParams) _params).getDirectionsOutputType();
  }

  @Override
  public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
    ((OnlineParams) _params).setDirectionsOutputType(directionsOutputType);
  }

  @Override
  public String getDirectionsStyleName() {
    return ((OnlineParams) _params).getDirectionsStyleName();
  }

  @Override
  public void setDirectionsStyleName(String directionsStyleName) {
    ((OnlineParams) _params).setDirectionsStyleName(directionsStyleName);
  }

  @Override
  public DirectionsLengthUnit getDirectionsLengthUnit() {
    return ((OnlineParams) _params).getDirectionsLengthUnit();
  }

  @Override
  public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
    ((OnlineParams) _params).setDirectionsLengthUnit(directionsLengthUnit);
  }

  public String getDirectionsTimeAttributeName() {
    return ((OnlineParams) _params).getDirectionsTimeAttributeName();
  }

  public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
    ((OnlineParams) _params).setDirectionsTimeAttributeName(directionsTimeAttributeName);
  }

  /**
   * Nothing is held outside the backing params, so there is nothing to release.
   */
  @Override
  public void dispose() {   
  } 
}
