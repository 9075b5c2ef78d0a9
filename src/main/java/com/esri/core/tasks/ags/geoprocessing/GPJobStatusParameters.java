/*
 * Carries the job ID that the status task appends to the service URL; it adds no request
 * parameters and always passes validation.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Map;

class GPJobStatusParameters extends GPBasicTaskParameters {

  private static final long serialVersionUID = 1L;
  private String _jobId;

  
  public GPJobStatusParameters(String jobId) {
    setJobId(jobId);
  }

  @Override
  public Map<String, String> generateRequestParams() {
    return null;
  }

  @Override
  public boolean validate() {
    return true;
  }
  
  public String getJobId() {
    return _jobId;
  }
  
  public void setJobId(String jobId) {
    this._jobId = jobId;
  }

}
