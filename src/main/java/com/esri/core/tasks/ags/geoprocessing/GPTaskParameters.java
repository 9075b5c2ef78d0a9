/*
 * Holds the inputs and environment settings for one geoprocessing request and turns them into
 * request parameters. The constructors only pass their arguments to the setters.
 * generateRequestParams reads the input list, the two spatial references and the Z/M flags to
 * build an ordered map. validate checks only that the input list is set, and generateRequestParams
 * iterates that list without a null check, so the list must be set before the map is built.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GPTaskParameters extends GPBasicTaskParameters {

  private static final long serialVersionUID = 1L;
  private List<GPParameter> _inputParameters;
  private SpatialReference _processSR;
  private SpatialReference _outSR;
  /**
   * Defaults to 1000. It is only stored and read back here and is not sent by
   * generateRequestParams.
   */
  private long _statusCallbackInterval = 1000;
  private String[] _outputDataParamNames;
  private String[] _outputImageParamNames;
  /**
   * Starts true, so callers that want a submit-only job must clear it.
   */
  private boolean _pollForCompletion = true;
  private GPTaskInfo _taskInfo;
  private GPServiceInfo _serviceInfo;
  /**
   * Sent as "false" unless set, because both Z and M flags are always written to the request map.
   */
  private boolean _returnZ = false;
  private boolean _returnM = false;

  public GPTaskParameters(List<GPParameter> inputParameters) {
    setGPInputParameters(inputParameters);
  }

  public GPTaskParameters(List<GPParameter> inputParameters, String[] outputDataParamNames) {
    setGPInputParameters(inputParameters);
    setOutputDataParamNames(outputDataParamNames);
  }

  public GPTaskParameters(List<GPParameter> inputParameters, String[] outputDataParamNames,
      String[] outputImageParamNames) {
    setGPInputParameters(inputParameters);
    setOutputDataParamNames(outputDataParamNames);
    setOutputImageParamNames(outputImageParamNames);
  }

  /**
   * Marshals the task argument value list into a service call parameters list.
   */
  @Override
  public Map<String, String> generateRequestParams() {
    // LinkedHashMap keeps insertion order: input parameters in list order, then env:outSR,
    // env:processSR, returnZ and returnM. If two parameters share a name, the later value wins but
    // the key keeps its first position.
    Map<String, String> queryParams = new LinkedHashMap<String, String>();
    for (GPParameter actionParam : _inputParameters) {
      // If generating one parameter's value throws, that parameter is left out and its stack trace
      // printed. The remaining parameters are still added.
      try {
        queryParams.put(actionParam.getParamName(), actionParam.generateValueParams());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // A null reference leaves the key out entirely rather than sending an empty value. A set
    // reference is sent as its numeric ID.
    if (_outSR != null) {
      queryParams.put("env:outSR", String.valueOf(_outSR.getID()));
    }

    if (_processSR != null) {
      queryParams.put("env:processSR", String.valueOf(_processSR.getID()));
    }

    queryParams.put("returnZ", String.valueOf(isReturnZ()));
    queryParams.put("returnM", String.valueOf(isReturnM()));

    return queryParams;
  }

  @Override
  public boolean validate() {
    // Only the input list is checked; a list that is set but empty passes.
    return (_inputParameters != null);
  }

  public void setGPInputParameters(List<GPParameter> inputParameters) {
    _inputParameters = inputParameters;
  }

  public List<GPParameter> getGPInputParameters() {
    return _inputParameters;
  }

  public SpatialReference getOutSR() {
    return _outSR;
  }

  public SpatialReference getProcessSR() {
    return _processSR;
  }

  public void setOutSR(SpatialReference outSR) {
    this._outSR = outSR;
  }

  public void setProcessSR(SpatialReference processSR) {
    this._processSR = processSR;
  }

  public long getStatusCallbackInterval() {
    return _statusCallbackInterval;
  }

  public void setStatusCallbackInterval(long callbackInterval) {
    _statusCallbackInterval = callbackInterval;
  }

  GPServiceInfo getServiceInfo() {
    return _serviceInfo;
  }

  GPTaskInfo getTaskInfo() {
    return _taskInfo;
  }

  public void setOutputDataParamNames(String[] parameterNames) {
    _outputDataParamNames = parameterNames;
  }

  public String[] getOutputDataParamNames() {
    return _outputDataParamNames;
  }

  public void setOutputImageParamNames(String[] parameterNames) {
    _outputImageParamNames = parameterNames;
  }

  public String[] getOutputImageParamNames() {
    return _outputImageParamNames;
  }

  public void setPollForCompletion(boolean isPollForCompletion) {
    this._pollForCompletion = isPollForCompletion;
  }

  public boolean isPollForCompletion() {
    return _pollForCompletion;
  }

  public void setReturnZ(boolean returnZ) {
    this._returnZ = returnZ;
  }

  public boolean isReturnZ() {
    return _returnZ;
  }

  public void setReturnM(boolean returnM) {
    this._returnM = returnM;
  }

  public boolean isReturnM() {
    return _returnM;
  }

}
