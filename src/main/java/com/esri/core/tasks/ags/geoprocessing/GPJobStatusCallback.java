package com.esri.core.tasks.ags.geoprocessing;

/**
 * A Callback used for a Geoprocessing Service Task to return the Geoprocessing Resource.
 */
public interface GPJobStatusCallback {
  /**
   * Method is called when the status of the job is changed during the asynchronous execution.
   *
   * @param jResource Job Resource
   * @param messages  an array of geoprocessing messages.
   */
  public void statusUpdated(GPJobResource jResource, GPMessage[] messages);
}
