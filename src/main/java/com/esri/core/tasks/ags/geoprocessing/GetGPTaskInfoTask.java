package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/**
 * Retrieves information about a Geoprocessing task.
 * 
 */
class GetGPTaskInfoTask extends ServiceTask<GPTaskInfo> {

  private static final long serialVersionUID = 1L;

  /**
   * Create a new GetGPTaskInfoTask
   * 
   * @param params Input parameter.
   * @param url URL of Geoprocessing task.
   * @param creds Credentials for accessing the owning web site.
   */
  public GetGPTaskInfoTask(GPBasicTaskParameters params, String url, UserCredentials creds) {
    this(params, url, creds, null);
  }

  /**
   * Create a new GetGPTaskInfoTask
   * 
   * @param params Input parameter.
   * @param url URL of Geoprocessing task.
   * @param creds Credentials for accessing the owning web site.
   * @param listener for asynchronous call.
   */
  public GetGPTaskInfoTask(GPBasicTaskParameters params, String url, UserCredentials creds, TaskListener<GPTaskInfo> listener) {
    super(params, url, creds, listener);
    // The check runs after the superclass constructor, so a null params object reaches that
    // constructor first.
    if (params == null) {
      throw new EsriServiceException("The get GP task info task requires input parameters");
    }

    // Only validated parameters are set as the action input.
    if (params.validate()) {
      this.setActionInput(params);
    }
  }

  @Override
  public GPTaskInfo execute() throws IOException {
    // The task description is read from the URL with the stored credentials.
    return GPTaskInfo.fromUrl(serviceURL, credentials);
  }
}
