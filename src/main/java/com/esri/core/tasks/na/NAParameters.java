package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.routing.TaskParameters;

/**
 * Base parameters for network analysis tasks.
 */
public abstract class NAParameters {

  /**
   * Every accessor delegates to this object, so it must be set (by a subclass constructor) before
   * any getter or setter is called, or they throw NullPointerException.
   */
  protected TaskParameters _params;

  /**
   * Point barriers used to restrict the route.
   * 
   * @return the point barriers
   */
  public NAFeatures getPointBarriers() {
    // Returns whatever the backing params hold; no copy is made here, so changes to the returned
    // object are seen by this instance.
    return _params.getPointBarriers();
  }

  /**
   * Point barriers used to restrict the route.
   * 
   * @param pointBarriers
   */
  public void setPointBarriers(NAFeatures pointBarriers) {
    _params.setPointBarriers(pointBarriers);
  }

  /**
   * Line barriers used to restrict the route.
   * 
   * @return the polyline barriers
   */
  public NAFeatures getPolylineBarriers() {
    return _params.getPolylineBarriers();
  }

  /**
   * Line barriers used to restrict the route.
   * 
   * @param polylineBarriers
   */
  public void setPolylineBarriers(NAFeatures polylineBarriers) {
    _params.setPolylineBarriers(polylineBarriers);
  }

  /**
   * Polygon barriers used to restrict the route.
   * 
   * @return the polygon barriers
   */
  public NAFeatures getPolygonBarriers() {
    return _params.getPolygonBarriers();
  }

  /**
   * Polygon barriers used to restrict the route.
   * 
   * @param polygonBarriers
   */
  public void setPolygonBarriers(NAFeatures polygonBarriers) {
    _params.setPolygonBarriers(polygonBarriers);
  }

  /**
   * The attribute parameter values that control how network attributes are
   * evaluated by the solver.
   * 
   * @return the attribute parameter values
   */
  public AttributeParameterValue[] getAttributeParameterValues() {
    // The array comes straight from the backing params, so callers sharing it see each other's
    // edits.
    return _params.getAttributeParameterValues();
  }

  /**
   * The attribute parameter values that control how network attributes are
   * evaluated by the solver.
   * 
   * @param parameterValues
   */
  public void setAttributeParameterValues(AttributeParameterValue[] parameterValues) {
    _params.setAttributeParameterValues(parameterValues);
  }

  /**
   * Indicates whether the task will return point barriers as an output parameter.
   * 
   * @return
   */
  public boolean isReturnPointBarriers() {
    return _params.isReturnPointBarriers();
  }

  /**
   * Indicates whether the task will return point barriers as an output parameter.
   * 
   * @param returnPointBarriers
   */
  public void setReturnPointBarriers(boolean returnPointBarriers) {
    _params.setReturnPointBarriers(returnPointBarriers);
  }

  /**
   * Indicates whether the task will return line barriers as an output parameter.
   * 
   * @return
   */
  public boolean isReturnPolylineBarriers() {
    return _params.isReturnPolylineBarriers();
  }

  /**
   * Indicates whether the task will return line barriers as an output parameter.
   * 
   * @param returnPolylineBarriers
   */
  public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
    _params.setReturnPolylineBarriers(returnPolylineBarriers);
  }

  /**
   * Requests that the solve operation return any polygon barriers that were
   * used during the analysis.
   * 
   * @return
   */
  public boolean isReturnPolygonBarriers() {
    return _params.isReturnPolygonBarriers();
  }

  /**
   * Requests that the solve operation return any polygon barriers that were
   * used during the analysis.
   * 
   * @param returnPolygonBarriers
   */
  public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
    _params.setReturnPolygonBarriers(returnPolygonBarriers);
  }

  /**
   * The spatial reference of the output.
   * 
   * @return
   */
  public SpatialReference getOutSpatialReference() {
    return _params.getOutSpatialReference();
  }

  /**
   * The spatial reference of the output.
   * 
   * @param outSpatialReference
   */
  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    _params.setOutSpatialReference(outSpatialReference);
  }

  /**
   * The names of the network attributes to accumulate during the analysis.
   * 
   * @return
   */
  public String[] getAccumulateAttributeNames() {
    return _params.getAccumulateAttributeNames();
  }

  /**
   * The names of the network attributes to accumulate during the analysis.
   * 
   * @param accumulateAttributeNames
   */
  public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
    _params.setAccumulateAttributeNames(accumulateAttributeNames);
  }

  /**
   * The type of output lines (none, straight line, and so on) that will be
   * produced by the analysis.
   * 
   * @return
   */
  public NAOutputLine getOutputLines() {
    return _params.getOutputLines();
  }

  /**
   * The type of output lines (none, straight line, and so on) that will be
   * produced by the analysis.
   * 
   * @param outputLines
   */
  public void setOutputLines(NAOutputLine outputLines) {
    _params.setOutputLines(outputLines);
  }

  /**
   * The name of the network cost attribute to use for the analysis.
   * 
   * @return
   */
  public String getImpedanceAttributeName() {
    return _params.getImpedanceAttributeName();
  }

  /**
   * The name of the network cost attribute to use for the analysis.
   * 
   * @param impedanceAttributeName
   */
  public void setImpedanceAttributeName(String impedanceAttributeName) {
    _params.setImpedanceAttributeName(impedanceAttributeName);
  }

  /**
   * The list of network restriction attributes to be honored by the analysis.
   * 
   * @return
   */
  public String[] getRestrictionAttributeNames() {
    return _params.getRestrictionAttributeNames();
  }

  /**
   * The list of network restriction attributes to be honored by the analysis.
   * 
   * @param restrictionAttributeNames
   */
  public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
    _params.setRestrictionAttributeNames(restrictionAttributeNames);
  }

  /**
   * The setting for how U-Turns should be handled by the analysis.
   * 
   * @return
   */
  public UTurnRestriction getRestrictUTurns() {
    return _params.getRestrictUTurns();
  }

  /**
   * The setting for how U-Turns should be handled by the analysis.
   * 
   * @param restrictUTurns
   */
  public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
    _params.setRestrictUTurns(restrictUTurns);
  }

  /**
   * Indicates whether the analysis should take the network hierarchy into
   * account.
   * 
   * @return
   */
  public Boolean getUseHierarchy() {
    // Boxed so that null can stand for "not set", leaving the choice to the service rather than
    // forcing true or false.
    return _params.getUseHierarchy();
  }

  /**
   * Indicates whether the analysis should take the network hierarchy into
   * account.
   * 
   * @param useHierarchy
   */
  public void setUseHierarchy(Boolean useHierarchy) {
    _params.setUseHierarchy(useHierarchy);
  }

  /**
   * The precision to enforce in the output route geometry. Its units are set
   * with setOutputGeometryPrecisionUnits.
   * 
   * @return
   */
  public Double getOutputGeometryPrecision() {
    // Boxed like the hierarchy flag: null means no precision is sent. The value is only meaningful
    // together with the units below.
    return _params.getOutputGeometryPrecision();
  }

  /**
   * The precision to enforce in the output route geometry. Its units are set
   * with setOutputGeometryPrecisionUnits.
   * 
   * @param outputGeometryPrecision
   */
  public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
    _params.setOutputGeometryPrecision(outputGeometryPrecision);
  }

  /**
   * The units of the output geometry precision.
   * 
   * @return
   */
  public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
    return _params.getOutputGeometryPrecisionUnits();
  }

  /**
   * The units of the output geometry precision.
   * 
   * @param units
   */
  public void setOutputGeometryPrecisionUnits(Unit.EsriUnit units) {
    _params.setOutputGeometryPrecisionUnits(units);
  }

  /**
   * This parameter states whether z component should be returned for route
   * polylines and stops.
   * 
   * @return
   */
  public boolean isReturnZ() {
    return _params.isReturnZ();
  }

  /**
   * This parameter states whether z component should be returned for route
   * polylines and stops.
   * 
   * @param returnZ
   */
  public void setReturnZ(boolean returnZ) {
    _params.setReturnZ(returnZ);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality and hashing rest entirely on the backing params, so two instances with equal params
    // are interchangeable as map keys.
    result = prime * result + ((_params == null) ? 0 : _params.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, not instanceof, so parameters of different subclasses are never equal
    // even with equal backing params.
    if (getClass() != obj.getClass())
      return false;
    NAParameters other = (NAParameters) obj;
    if (_params == null) {
      if (other._params != null)
        return false;
    }
    else if (!_params.equals(other._params))
      return false;
    return true;
  }

}
