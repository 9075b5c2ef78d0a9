package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Task for getting job results.
 */
public class GPGetJobResultTask extends ServiceTask<GPParameter> {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an instance of the class with given parameters and URL of the Geoprocessing service. 
   *
   * 
   * @param parameters Input parameters
   * @param url URL of the geoprocessing service
   */
  public GPGetJobResultTask(GPGetJobResultParameters parameters, String url, UserCredentials usercredentials) {
    this(parameters, url, usercredentials, null);
  }

  /**
   * Creates an instance of the class with given parameters, URL of the Geoprocessing service and callback for results of the task. 
   * 
   * @param parameters Input parameters
   * @param url URL of the geoprocessing service
   * @param callback Call back methods
   */
  public GPGetJobResultTask(GPGetJobResultParameters parameters, String url,  UserCredentials usercredentials, TaskListener<GPParameter> callback) {
    // The super call must come first in Java, so the null check runs after the superclass has
    // received the parameters.
    super(parameters, url, usercredentials, callback);
    if (parameters == null) {
      throw new EsriServiceException("The geoprocess get result task requires input parameters");
    } else if (!parameters.validate()) {
      setActionInput(null);
    }
  }

  /**
   * Executes the task and returns the result.
   *
   * 
   * @return GPParameter Results of the task
   * @throws IOException on network failure or errors coming from server.
   */
  @Override
  public GPParameter execute() throws IOException {

    // The cast assumes the action input is a GPGetJobResultParameters, as the constructors supply.
    GPGetJobResultParameters parameters = (GPGetJobResultParameters) getActionInput();

    // This builds, for example, serviceURL + "/jobs/<jobID>/results/<name>". getJobResource() must
    // be non-null here, or a NullPointerException is thrown.
    String url = serviceURL + "/jobs/" + parameters.getJobResource().getJobID() + "/results/" + parameters.getParameterName();

    JsonParser response = HttpRequestHandler.getJsonWithCredentials(url, parameters.generateRequestParams(), getServiceCredentials());

    GPParameter result = GPParameter.createFromJson(response);

    return result;
  }
}
