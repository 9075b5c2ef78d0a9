package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;

/**
 * Retrieves information about a Geoprocessing service.
 * 
 */
class GetGPServiceInfoTask extends ServiceTask<GPServiceInfo> {

  private static final long serialVersionUID = 1L;

  /**
   * Create a new GetGPServiceInfoTask.
   * 
   * @param params Input parameter.
   * @param url URL of Geoprocessing service.
   * @param creds Credentials for accessing the owning web site.
   */
  public GetGPServiceInfoTask(GPBasicTaskParameters params, String url, UserCredentials creds) {
    // Delegates with no listener.
    this(params, url, creds, null);
  }

  /**
   * Create a new GetGPServiceInfoTask.
   * 
   * @param params Input parameter.
   * @param url URL of Geoprocessing service.
   * @param creds Credentials for accessing the owning web site.
   * @param listener for asynchronous call.
   */
  public GetGPServiceInfoTask(GPBasicTaskParameters params, String url, UserCredentials creds, TaskListener<GPServiceInfo> listener) {
    super(params, url, creds, listener);

    // The check runs after the superclass constructor, so a null params object reaches that
    // constructor before the exception is thrown.
    if (params == null) {
      throw new EsriServiceException("The get GP service info task requires input parameters");
    }

    // Parameters that fail validation are cleared as the action input, and other parameters are
    // kept as given.
    if (!params.validate()) {
      this.setActionInput(null);
    }
  }

  @Override
  public GPServiceInfo execute() throws JsonParseException {
    // The service description is read from the task URL with the stored credentials; the action
    // input is not used.
    return GPServiceInfo.fromUrl(serviceURL, credentials);
  }

}
