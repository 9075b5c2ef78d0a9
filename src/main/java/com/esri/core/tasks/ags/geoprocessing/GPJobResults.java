package com.esri.core.tasks.ags.geoprocessing;

/**
* Informational class reporting the job resource and the the output parameters.
*/
public class GPJobResults {

  private GPParameter[] _outParameters;
  private GPJobResource _jobResource;

  /**
   * Instantiates a GPJobResults.
   *
   * @param jResource Job Resource.
   * @param outParams Output Parameters.
   */
  public GPJobResults(GPJobResource jResource, GPParameter[] outParams) {
    // Both references are stored as given. The array is not copied, so later changes to it show
    // through getOutParameters.
    _jobResource = jResource;
    _outParameters = outParams;
  }
  
  /**
   * Retrieves the array of output parameters.
   * @return the output parameters.
   */
  public GPParameter[] getOutParameters() {
    return _outParameters;
  }

  /**
   * Retrieves the results of the job as a <{@link GPJobResource}>.
   * @return the job resource.
   */
  public GPJobResource getJobResource() {
    return _jobResource;
  }
}
