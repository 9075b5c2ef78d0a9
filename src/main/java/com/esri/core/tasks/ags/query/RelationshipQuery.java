package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.ActionInput;

/**
 * RelationshipQuery encapsulates all the parameters for performing a
 * relationship query on an ArcGIS Server map service or feature service.
 * 
 */
public class RelationshipQuery {

  /**
   * Final, so each instance always keeps the same parameter object.
   */
  private final ActionInput _params = new ActionInput();

  ActionInput getParams() {
    return _params;
  }
  
  /**
   * Sets the list of object ids; a null or empty array is ignored.
   * 
   * @param oids the new object ids
   * @deprecated Use {@link #setObjectIds(long[])} instead. 
   */
  @Deprecated
  public void setObjectIds(int[] oids) {
	    // Unlike the long overload, a null or empty array leaves the existing ids unchanged.
	    if (oids != null && oids.length > 0) {
	      long[] lids = new long[oids.length];
	      for (int i = 0; i < oids.length; i++) {
	        // Widening from int to long keeps every value.
	        lids[i] = oids[i];
	      }
	      _params.setObjectIds(lids);
	    }
	}  

  /**
   * Gets the list of object ids.
   * 
   * @return long[] of object ids.
   */
  public long[] getObjectIds() {
    return _params.getObjectIds();
  }
  
  /**
   * Sets the list of object ids.
   * 
   * @param oids
   *            the new object ids
   */
  public void setObjectIds(long[] oids) {

	  // The ids are passed to the parameter object as given, including null or empty arrays.
	  _params.setObjectIds(oids);
  }
  
  /**
   * Sets the relationship id.
   * 
   * @param relationshipId the relationship id
   */
  public void setRelationshipId(int relationshipId) {
    _params.setRelationshipId(relationshipId);
  }

  /**
   * Gets the relationship ID of this query.
   * 
   * @return relationship id
   */
  public int getRelationshipId() {
    return _params.getRelationshipId();
  }

  /** Sets the string array of field names to fetch.
	 * @param outFields The string array of field names to fetch.
   */
  public void setOutFields(String[] outFields) {
    _params.setOutFields(outFields);
  }

  /**
   * Gets the String array of field names to fetch.
   * 
   * @return the string array of the out fields.
   */
  public String[] getOutFields() {
    return _params.getOutFields();
  }

  /**
   * Sets the maximum allowable offset of the output geometry of this query.
   * 
   * @param maxAllowableOffset
   *          the new max allowable offset.
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    _params.setMaxAllowableOffset(maxAllowableOffset);
  }

  /**
   * Gets the maximum allowable offset of the output geometry of this query.
   * 
   * @return the max allowable offset
   */
  public double getMaxAllowableOffset() {
    return _params.getMaxAllowableOffset();
  }

  public SpatialReference getOutSpatialReference() {
    return _params.getOutSpatialReference();
  }

  /**
   * Sets the spatial reference of the output geometry for this query.
   * 
   * @param spatialReference
   *          the new out spatial reference
   */
  public void setOutSpatialReference(SpatialReference spatialReference) {
    _params.setOutSpatialReference(spatialReference);
  }

  /**
   * Sets a boolean indicating whether to fetch returned feature geometry.
   * 
   * @param returnGeometry
   *          the new return geometry
   */
  public void setReturnGeometry(boolean returnGeometry) {
    _params.setReturnGeometry(returnGeometry);
  }

  /**
   * Gets a boolean indicating whether or not to fetch returned feature
   * geometry.
   * 
   * @return boolean return geometry
   */
  public boolean isReturnGeometry() {
    return _params.isReturnGeometry();
  }

  /**
   * Sets the definition expression for this query.
   * 
   * @param definitionExpression the new definition expression
   */
  public void setDefinitionExpression(String definitionExpression) {
    _params.setDefinitionExpression(definitionExpression);
  }

  /**
   * Gets the definition expression.
   * 
   * @return the definition expression
   */
  public String getDefintionExpression() {
    // The method name is spelled without the second "i" in "Definition", unlike its setter.
    return _params.getDefinitionExpression();
  }
}
