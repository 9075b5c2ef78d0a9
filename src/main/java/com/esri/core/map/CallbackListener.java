package com.esri.core.map;

/**
 * This interface is a general callback interface to return the results by async calls. 
 * Use onCallback method, and pass  in your code to handle the response. onError method, 
 * is called if there is an error to handle.
 *
 */
public interface CallbackListener<T> {

  /** On callback, this method is called when the caller of the service requests the informations.
   * @param result The result of the call.
   */
  void onCallback(T result);

  /**
   * This method is called when an exception occurs that cannot be resolved.
   * 
   * @param e
   *          The throwable that cause the failure.
   *
   */
  void onError(Throwable e);

}
