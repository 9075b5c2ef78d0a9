package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters for getting job results.
 */

public class GPGetJobResultParameters extends GPBasicTaskParameters {

  private static final long serialVersionUID = 1L;

  private GPJobResource _jobResource;
  private String _parameterName;
  private boolean _getImageData;
  private boolean _returnZ;
  private boolean _returnM;
  private int[] _parameterResultTypes;
  /**
   * Defaults to 0 and is always sent as outSR.
   */
  private int _outSR;

  /**
   * Creates an instance of the class with given parameters
   *
   * @param jobResource Job Resource
   * @param parameterName Parameter name
   * @param getImageData Flag specifying if image data should be returned
   * 
   */
  public GPGetJobResultParameters(GPJobResource jobResource, String parameterName, boolean getImageData) {
    // This constructor leaves parameterResultTypes null.
    setJobResource(jobResource);
    setParameterName(parameterName);
    setGetImageData(getImageData);
  }

  /**
   * Creates an instance of the class with given parameters
   *
   * @param jobResource Job Resource
   * @param parameterResultTypes Parameter Result Types
   * 
   */
  public GPGetJobResultParameters(GPJobResource jobResource, int[] parameterResultTypes) {
    // This constructor leaves parameterName null and getImageData false, so returnType=data is
    // sent.
    setJobResource(jobResource);
    setParameterResultTypes(parameterResultTypes);
  }

  /**
   * Getter method for Parameter Result Types of get job result service
   *
   * @return Parameter Result Types
   * 
   */
  public int[] getParameterResultTypes() {
    return _parameterResultTypes;
  }

  /**
   * Setter method for Parameter Result Types of get job result service
   *
   * @param parameterResultTypes Parameter Result Types
   * 
   */
  public void setParameterResultTypes(int[] parameterResultTypes) {
    _parameterResultTypes = parameterResultTypes;
  }

  /**
   * Generates and returns a map of string key-value pairs, given the input parameters of the Geoprocessing task.
   *
   * @return Map for key-value pairs of input parameters
   * 
   */
  @Override
  public Map<String, String> generateRequestParams() {

    // Builds a fresh map on each call, with no superclass entries. The job resource and parameter
    // name go into the request URL, not this map.
    Map<String, String> requestMap = new HashMap<String, String>();
    // returnType=data is sent only when image data is not wanted. Otherwise the key is absent and
    // the server's default applies.
    if (!_getImageData) {
      requestMap.put("returnType", "data");
    }

    // outSR is always sent, as "0" if never set. returnZ and returnM are sent as "true" or
    // "false".
    requestMap.put("outSR", String.valueOf(_outSR));
    requestMap.put("returnZ", String.valueOf(_returnZ));
    requestMap.put("returnM", String.valueOf(_returnM));

    return requestMap;
  }

  /**
   * No validation is done; the parameters are always reported as valid.
   *
   * @return always true.
   * 
   */
  @Override
  public boolean validate() {

    // With no checks here, GPGetJobResultTask never clears its input because of validation.
    return true;
  }

  /**
   * Getter method for GPJobResource.
   *
   * @return GPJobResource
   * 
   */
  public GPJobResource getJobResource() {
    return _jobResource;
  }

  /**
   * Setter method for GPJobResource.
   *
   * @param jobResource GPJobResource
   * 
   */
  public void setJobResource(GPJobResource jobResource) {
    _jobResource = jobResource;
  }

  /**
   * Getter method for the name of the parameter for which result is needed.
   *
   * @return The name of the parameter for which result is needed.
   * 
   */
  public String getParameterName() {
    return _parameterName;
  }

  /**
   * Setter method for the name of the parameter for which result is needed.
   *
   * @param parameterName The name of the parameter for which result is needed.
   * 
   */
  public void setParameterName(String parameterName) {
    _parameterName = parameterName;
  }

  /**
   * Sets the flag specifying if image data should be returned or not.
   *
   * @param getImageData flag specifying if image data should be returned or not.
   *
   */
  public void setGetImageData(boolean getImageData) {
    _getImageData = getImageData;
  }

  /**
   * Gets the flag specifying if image data should be returned or not.
   *
   * @return Flag specifying if image data should be returned or not.
   */
  public boolean isGetImageData() {
    return _getImageData;
  }

  /**
   * Gets the flag specifying if Z dimension of the returned geometries should be set.
   *
   * @return Flag specifying if Z dimension of the returned geometries should be set.
   */
  public boolean isReturnZ() {
    return _returnZ;
  }

  /**
   * Sets the flag specifying if Z dimension of the returned geometries should be set.
   *
   * @param returnZ Flag specifying if Z dimension of the returned geometries should be set.
   */
  public void setReturnZ(boolean returnZ) {
    this._returnZ = returnZ;
  }

  /**
   * Gets the flag specifying if M dimension of the returned geometries should be set.
   *
   * @return Flag specifying if M dimension of the returned geometries should be set.
   */
  public boolean isReturnM() {
    return _returnM;
  }

  /**
   * Sets the flag specifying if M dimension of the returned geometries should be set.
   *
   * @param returnM Flag specifying if M dimension of the returned geometries should be set.
   */
  public void setReturnM(boolean returnM) {
    this._returnM = returnM;
  }
}
