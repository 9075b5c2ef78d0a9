package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.renderer.RendererGenerationTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * GenerateRendererTask allows you to create class breaks and unique value renderers.
 * <p>
 * A generated renderer can be retrieved from the server. You can use the renderer results to create jenks breaks, equal
 * intervals, quantile distribution, and unique value rendering.
 * </p>
 * 
 * Example code segment for calling a service and classifying the output.
 * 
 * <pre>
 * String ags_url = "http://sampleserver6.arcgisonline.com/arcgis/rest/services/MontgomeryServer/MapServer/0";
 * ArcGISFeatureLayer fl = new ArcGISFeatureLayer(ags_url, null);
 * 
 * // parameters to classify by zoning type, with five class breaks using an
 * // equal interval breaks definition
 * ClassBreaksDefinition cbd = new ClassBreaksDefinition(&quot;ZONING_TYPE&quot;,
 *     NormalizationType.ESRI_NORMALIZATION_FIELD, ClassificationMethod.EQUALINTERVAL, 5);
 * // build a color ramp from lowest to highest
 * SimpleColorRamp ramp = new SimpleColorRamp(Color.BLUE, Color.RED);
 * cbd.setColorRamp(ramp);
 * 
 * GenerateRendererTaskParameters params = new GenerateRendererTaskParameters(cbd);
 * 
 * GenerateRendererTask grt = new GenerateRendererTask(ags_url);
 * 
 * CallbackListener&lt;Renderer&gt; cbl = new CallbackListener&lt;Renderer&gt;() {
 * 
 *   public void onError(Throwable e) {
 *     // handle errors
 *   }
 * 
 *   public void onCallback(Renderer r) {
 *     if (r instanceof ClassBreaksRenderer) {
 *       fl.setRenderer(r);
 *     }
 *   }
 * };
 * 
 * // call the task to retrieve the renderer and update the layer's renderer
 * grt.executeAsync(params, cbl);
 * </pre>
 */

public class GenerateRendererTask {
  private String _url;
  private UserCredentials _credentials;

  /**
   * Constructs a GenerateRendererTask object to call to generate renderer at the served layer.
   * 
   * @param url
   *          the URL of the layer used to generate the classification
   * @param credentials
   *          secured service credentials.
   */
  public GenerateRendererTask(String url, UserCredentials credentials) {
    this._url = url;
    // Stores what getCopy returns rather than the caller's object. A null credentials value stays
    // null and is passed through as null.
    this._credentials = (credentials == null) ? null : credentials.getCopy();
  }

  /**
   * Constructs a GenerateRendererTask object to call to generate renderer at the served layer.
   * 
   * @param url
   *          the URL of the layer used to generate the classification
   */
  public GenerateRendererTask(String url) {
    this(url, null);
  }

  /**
   * Call the server task to generate a renderer.
   * 
   * @param taskParameters
   *          for the task to execute.
   * @return the generated renderer.
   * @throws IOException
   *           exception
   * @throws ClassNotFoundException
   *           exception
   * @throws IllegalAccessException
   *           exception
   * @throws InstantiationException
   *           exception
   * @throws NoSuchMethodException
   *           exception
   * @throws InvocationTargetException
   *           exception
   */
  public Renderer execute(GenerateRendererTaskParameters taskParameters) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // A new generation task is built for every call and runs on the calling thread. A null
    // taskParameters throws NullPointerException here.
    RendererGenerationTask renTask = new RendererGenerationTask(taskParameters.getParams(), _url, _credentials);

    return renTask.execute();
  }

  /**
   * Call the server task to generate a renderer asynchronously.
   * 
   * @param taskParameters
   *          for the task to execute.
   * @param callbackListener
   *          receives the renderer when call back.
   */

  public void executeAsync(GenerateRendererTaskParameters taskParameters, CallbackListener<Renderer> callbackListener) {
    // With no callback, the task gets a null listener instead of a wrapper.
    TaskListener<Renderer> wrappedListener = (callbackListener == null) ? null : new RendererTaskCallbackListener(
        callbackListener);
    RendererGenerationTask generationTask = new RendererGenerationTask(taskParameters.getParams(), this._url,
        this._credentials, wrappedListener);
    // Returns as soon as the task is queued on the shared pool. No Future is handed back, so the
    // caller cannot wait for the task or cancel it.
    SharedExecutors.configuredPool.submit(generationTask);
  }

  /**
   * Adapts a CallbackListener to TaskListener. executeAsync only creates it with a non-null
   * callback, so the methods below do not null-check.
   */
  class RendererTaskCallbackListener implements TaskListener<Renderer> {

    CallbackListener<Renderer> callback;

    RendererTaskCallbackListener(CallbackListener<Renderer> _callback) {
      this.callback = _callback;
    }

    @Override
    public void onCompletion(short responseCode, Renderer renderer) {
      // Only response code ON_OK reaches onCallback. Any other code produces neither onCallback nor
      // onError, so the caller hears nothing.
      if (responseCode == TaskListener.ON_OK) {
        this.callback.onCallback(renderer);
      }

    }

    @Override
    public void onError(Throwable ex) {
      // Errors are forwarded whatever the response code.
      this.callback.onError(ex);
    }
  }
}
