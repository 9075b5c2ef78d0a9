package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geoprocessor performs operations to execute a task on a given ArcGIS Server
 * geoprocessing service
 * 
 */
public class Geoprocessor {

  private String url;
  private UserCredentials credentials;
  private SpatialReference outSR;
  private SpatialReference processSR;

  /**
   * 
   * Creates a new Geoprocessor.
   * 
   * @param url URL of the geoprocessing service.
   */
  public Geoprocessor(String url) {
    this.url = url;
  }

  /**
   * Create a new Geoprocessor.
   * 
   * @param url URL of the geoprocessing service
   * @param credentials Contains credentials for accessing a secure resource.
   */
  public Geoprocessor(String url, UserCredentials credentials) {
    this.url = url;
    // A copy of the credentials is kept, so later changes to the caller's object have no effect
    // here; null means no credentials.
    this.credentials = credentials == null ? null : credentials.getCopy();
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public SpatialReference getOutSR() {
    return outSR;
  }

  public SpatialReference getProcessSR() {
    return processSR;
  }

  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  public void setProcessSR(SpatialReference processSR) {
    this.processSR = processSR;
  }

  /**
   * Executes a synchronous geoprocessing task with the given parameters.
   * 
   * @param params Input and output parameters of geoprocessing service.
   */
  public GPResultResource execute(List<GPParameter> params) throws IOException {
    // The spatial references are copied into each request when it is built, so setting them later
    // affects only later calls.
    GPTaskParameters taskParams = new GPTaskParameters(params);
    taskParams.setOutSR(outSR);
    taskParams.setProcessSR(processSR);

    GPExecuteTask task = new GPExecuteTask(taskParams, url, credentials);
    return task.executeInternal();
  }

  /**
   * Submits an asynchronous job without polling for its completion; the
   * returned job resource can be checked with the checkJobStatus method.
   * 
   * @param params Input and output parameters of geoprocessing service.
   * 
   */
  public GPJobResource submitJob(List<GPParameter> params) {

    GPTaskParameters taskParams = new GPTaskParameters(params);
    taskParams.setOutSR(outSR);
    taskParams.setProcessSR(processSR);
    // With polling off, the returned job resource reflects the submission, and its status is read
    // later through checkJobStatus.
    taskParams.setPollForCompletion(false);

    GPSubmitJobAndPollTask task = new GPSubmitJobAndPollTask(taskParams, url, credentials);
    return task.execute();

  }

  /**
   * Checks the status of a submitted job.
   * 
   * @param jobID id of the submitted job.
   * 
   */
  public GPJobResource checkJobStatus(String jobID) {

    GPJobStatusParameters params = new GPJobStatusParameters(jobID);
    GPJobStatusTask task = new GPJobStatusTask(params, url, credentials);

    return task.execute();
  }

  public GPParameter getResultData(String jobId, String paramName) throws IOException {
    return getResult(jobId, paramName, false);
  }

  public GPParameter getResultImage(String jobId, String paramName) throws IOException {
    return getResult(jobId, paramName, true);
  }

  /**
   * Fetches one named result of a finished job from the service's jobs/{id}/results/{name}
   * resource.
   */
  private GPParameter getResult(String jobId, String paramName, boolean isImage) throws IOException {
    Map<String, String> parameters = new HashMap<String, String>();
    // Data requests add returnType=data; image requests leave it out.
    if (!isImage) {
      parameters.put("returnType", "data");
    }
    // The output reference is sent only when it is set and has a non-negative ID.
    if (outSR != null && outSR.getID() >= 0) {
      parameters.put("outSR", String.valueOf(outSR.getID()));
    }
    // The job id and parameter name are joined into the path exactly as given.
    String requestUrl = url + "/jobs/" + jobId + "/results/" + paramName;
    return GPParameter.createFromJson(
        HttpRequestHandler.getJsonWithCredentials(requestUrl, parameters, ServiceCredentials.create(url, credentials)));
  }
}
