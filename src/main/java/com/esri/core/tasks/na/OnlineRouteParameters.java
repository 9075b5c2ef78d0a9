/*
 * Route parameters for an online routing service, kept in the internal routing RouteParameters
 * object that NAParameters holds as _params. Each RouteParameters method reads or writes that
 * object through getParams, which casts _params. Boolean-object settings are stored as given,
 * including null, while their getters report false for both null and FALSE. Start times are kept
 * as epoch milliseconds and turned into Date objects on the way out.
 */
package com.esri.core.tasks.na;

import java.util.Date;

class OnlineRouteParameters extends NAParameters implements RouteParameters {

  public OnlineRouteParameters() {
    // Subclasses of the base accessors depend on this being a RouteParameters; the casts below fail
    // otherwise.
    _params = new com.esri.core.internal.tasks.routing.RouteParameters();
  }

  /**
   * Throws ClassCastException if _params has been replaced by an object of another type;
   * OnlineRouteTask.retrieveDefaultRouteTaskParameters replaces it with the object its request
   * returns.
   */
  com.esri.core.internal.tasks.routing.RouteParameters getParams() {
    return (com.esri.core.internal.tasks.routing.RouteParameters) _params;
  }
  
  @Override
  public NAFeatures getStops() {
    return getParams().getStops();
  }

  @Override
  public void setStops(NAFeatures stops) {
    getParams().setStops(stops);
  }
  
  @Override
  public boolean isReturnDirections() {
    return getParams().getReturnDirections();
  }

  @Override
  public void setReturnDirections(boolean returnDirections) {
    getParams().setReturnDirections(returnDirections);
  }

  @Override
  public boolean isReturnRoutes() {
    return getParams().getReturnRoutes();
  }

  @Override
  public void setReturnRoutes(boolean returnRoutes) {
    getParams().setReturnRoutes(returnRoutes);
  }

  @Override
  public boolean isReturnStops() {
    return getParams().getReturnStops();
  }

  @Override
  public void setReturnStops(boolean returnStops) {
    getParams().setReturnStops(returnStops);
  }

  @Override
  public boolean getIgnoreInvalidLocations() {
    // Boolean.TRUE.equals maps an unset (null) value to false, so false comes back both when the
    // option is off and when it was never set. The same holds for the Boolean getters below.
    return Boolean.TRUE.equals(getParams().getIgnoreInvalidLocations());
  }

  @Override
  public void setIgnoreInvalidLocations(Boolean ignoreInvalid) {
    getParams().setIgnoreInvalidLocations(ignoreInvalid);
  }

  @Override
  public boolean getFindBestSequence() {
    return Boolean.TRUE.equals(getParams().getFindBestSequence());
  }

  @Override
  public void setFindBestSequence(Boolean findBest) {
    getParams().setFindBestSequence(findBest);
  }

  @Override
  public boolean getPreserveFirstStop() {
    return Boolean.TRUE.equals(getParams().getPreserveFirstStop());
  }

  @Override
  public void setPreserveFirstStop(Boolean preserve) {
    getParams().setPreserveFirstStop(preserve);
  }

  @Override
  public boolean getPreserveLastStop() {
    return Boolean.TRUE.equals(getParams().getPreserveLastStop());
  }

  @Override
  public void setPreserveLastStop(Boolean preserve) {
    getParams().setPreserveLastStop(preserve);
  }

  @Override
  public boolean getUseTimeWindows() {
    return Boolean.TRUE.equals(getParams().getUseTimeWindows());
  }

  @Override
  public void setUseTimeWindows(Boolean useTime) {
    getParams().setUseTimeWindows(useTime);
  }
  
  @Override
  public Date getStartTime() {
    // An unset (null) or 0 start time reads as null; an actual epoch-zero date cannot be told
    // apart from unset.
    Long time = getParams().getStartTime();
    // For example, a stored 1000 gives new Date(1000).
    return time == null || time == 0 ? null : new Date(time);
  }

  @Override
  public void setStartTime(Date date) {
    // A null date is stored as unset (null), which the getter maps back to null and the request
    // leaves out.
    long time = date == null ? 0 : date.getTime();
    getParams().setStartTime(date == null ? null : Long.valueOf(time));
  }


  @Override
  public String getDirectionsLanguage() {
    return getParams().getDirectionsLanguage();
  }

  @Override
  public void setDirectionsLanguage(String directionsLanguage) {
    getParams().setDirectionsLanguage(directionsLanguage);
  }

  @Override
  public DirectionsOutputType getDirectionsOutputType() {
    return getParams().getDirectionsOutputType();
  }

  @Override
  public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
    getParams().setDirectionsOutputType(directionsOutputType);
  }

  @Override
  public String getDirectionsStyleName() {
    return getParams().getDirectionsStyleName();
  }

  @Override
  public void setDirectionsStyleName(String directionsStyleName) {
    getParams().setDirectionsStyleName(directionsStyleName);
  }

  @Override
  public DirectionsLengthUnit getDirectionsLengthUnit() {
    return getParams().getDirectionsLengthUnit();
  }

  @Override
  public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
    getParams().setDirectionsLengthUnit(directionsLengthUnit);
  }

  /**
   * Not part of RouteParameters; OnlineRouteTask.solve sets this through a cast to this class
   * after mapping attribute names.
   */
  public String getDirectionsTimeAttributeName() {
    return getParams().getDirectionsTimeAttributeName();
  }

  public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
    getParams().setDirectionsTimeAttributeName(directionsTimeAttributeName);
  }

  /**
   * Holds nothing of its own to release, so the body is empty.
   */
  @Override
  public void dispose() {   
  } 
}
