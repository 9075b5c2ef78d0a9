package com.esri.core.tasks.identify;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * The Identify task provides access to the map service Identify operation. The result of this operation are features
 * identified from one or more layers with a set of attributes.
 *
 * @see IdentifyParameters
 */
public class IdentifyTask
{

  private String _url;
  /**
   * Stays null when built with the url only; the request then runs without credentials.
   */
  private UserCredentials credential = null;

  /**
   * The identify task using the provided url.
   *
   * @param url The url of the map service resource to identify on.
   */
  public IdentifyTask(String url)
  {
    _url = url;
  }

  /**
   * The identify task using the provided url and credentials.
   *
   * @param url The url of the map service resource to identify on.
   * @param credential The credentials to use; a copy is kept.
   */
  public IdentifyTask(String url, UserCredentials credential)
  {
    _url = url;
    // A copy is stored, so later changes to the caller's object do not affect this task.
    this.credential = credential != null ? credential.getCopy() : null;
  }

  /**
   * Executes the Identify operation on a map service using the specified input parameters.
   *
   * @param identifyInput
   *          Identify parameters for the identify operation.
   *
   * @return array of identify results.
   */
  public IdentifyResult[] execute(IdentifyParameters identifyInput) throws JsonParseException
  {
    // A new internal task is built on each call, so one IdentifyTask can run several requests.
    com.esri.core.internal.tasks.identify.IdentifyParameters params = identifyInput.getParams();
    com.esri.core.internal.tasks.identify.IdentifyTask task = new com.esri.core.internal.tasks.identify.IdentifyTask(
        params, _url, credential);
    IdentifyResult[] result = task.identify();
    return result;
  }

  /**
   *
   * Executes the Identify operation on a map service using the specified input parameters. The operation is performed
   * asynchronously.
   *
   * @param identifyInput
   *          Input parameters required to perform the operation.
   * @param callback
   *          Optional listener that receives the results or the error.
   *
   * @return a Future object that wraps IdentifyResult[] where the actual result can be obtained.
   */
  public Future<IdentifyResult[]> execute(final IdentifyParameters identifyInput,
                                          final CallbackListener<IdentifyResult[]> callback)
  {
    // Runs on the shared fixed pool. When a callback is given, errors go to it and the Future
    // returns null; without one, errors are rethrown and surface from Future.get.
    Callable<IdentifyResult[]> task = new Callable<IdentifyResult[]>()
    {
      @Override
      public IdentifyResult[] call() throws JsonParseException
      {
        IdentifyResult[] result = null;
        try
        {
          result = execute(identifyInput);
          // An interrupted thread skips the callback, but the Future still carries the result.
          if (!Thread.currentThread().isInterrupted() && callback != null)
          {
            callback.onCallback(result);
          }
        }
        catch (Exception e)
        {
          if (callback != null)
          {
            callback.onError(e);
          }
          else
          {
            throw e;
          }
        }
        return result;
      }
    };

    Future<IdentifyResult[]> result = SharedExecutors.fixedPool.submit(task);
    return result;
  }
}
