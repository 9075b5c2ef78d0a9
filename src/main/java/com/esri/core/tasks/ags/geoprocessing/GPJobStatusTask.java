/*
 * Fetches the current state of one geoprocessing job. The constructor stores the job-status
 * parameters, and execute reads the job ID from them, requests the job's JSON with the stored
 * credentials, and parses it into a GPJobResource.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class GPJobStatusTask extends ServiceTask<GPJobResource> {

  private static final long serialVersionUID = 1L;

  public GPJobStatusTask(GPJobStatusParameters params, String url, UserCredentials usercredentials,
      TaskListener<GPJobResource> callback) {
    super(params, url, usercredentials, callback);
    if (params == null) {
      throw new EsriServiceException("The geoprocess task requires input parameters");
    } else if (params.validate()) {
      setActionInput(params);
    }
  }

  public GPJobStatusTask(GPJobStatusParameters params, String url, UserCredentials usercredentials) {
    this(params, url, usercredentials, null);
  }

  @Override
  public GPJobResource execute() {
    GPJobStatusParameters input = (GPJobStatusParameters) getActionInput();
    // Prepare URL
    final String url = this.serviceURL + "/jobs/" + input.getJobId();

    // For job ID "abc", the request goes to serviceURL + "/jobs/abc" with no query parameters.
    JsonParser jsonStr = HttpRequestHandler.getJsonWithCredentials(url, null, getServiceCredentials());

    // Parsing throws EsriServiceException if the response does not start with a JSON object.
    GPJobResource jobStatus = GPJobResource.fromJson(jsonStr);

    return jobStatus;
  }

}
