package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.ags.renderer.RendererGenerationParams;
import com.esri.core.renderer.ClassificationDefinition;

/**
 * This object contains necessary information that is used as parameter values to the GenerateRendererTask.
 * <p>
 * Example code segment for calling a service and classifying the output.
 * 
 * <pre>
 * <code>
String ags_url = "http://sampleserver6.arcgisonline.com/arcgis/rest/services/MontgomeryServer/MapServer/0";
ArcGISFeatureLayer fl = new ArcGISFeatureLayer(ags_url, null);

// parameters to classify by zoning type, with five class breaks using an 
// equal interval breaks definition
ClassBreaksDefinition cbd = new ClassBreaksDefinition("ZONING_TYPE",
    NormalizationType.ESRI_NORMALIZATION_FIELD, ClassificationMethod.EQUALINTERVAL, 5);
// build a color ramp from lowest to highest
SimpleColorRamp ramp = new SimpleColorRamp(Color.BLUE, Color.RED);
cbd.setColorRamp(ramp);

GenerateRendererTaskParameters params = new GenerateRendererTaskParameters(cbd);

GenerateRendererTask grt = new GenerateRendererTask(ags_url);

CallbackListener<Renderer> cbl = new CallbackListener<Renderer>() {

  public void onError(Throwable e) {

  }

  public void onCallback(Renderer r){
    if(r instanceof ClassBreaksRenderer){
      fl.setRenderer(r);
    }
  }
};



// call the task to retrieve the renderer and update the layer's renderer
grt.executeAsync(params, cbl);
 * </code>
 * </pre>
 * 
 * @see GenerateRendererTask
 */

public class GenerateRendererTaskParameters {
  ClassificationDefinition definition;
  private RendererGenerationParams _params;

  /**
   * Creates a set of parameters that can be used as input to the GenerateRendererTask.
   * 
   * @param classificationDefinition
   *          A classification definition describing how to classify values.
   */
  public GenerateRendererTaskParameters(ClassificationDefinition classificationDefinition) {
    // The definition is held only inside _params. The getter and setter below read and write that
    // object, not a field of this class.
    this._params = new RendererGenerationParams(classificationDefinition);
  }

  /**
   * Sets the ClassificationDefinition for how to classify values.
   * 
   * @param classificationDef
   *          A classification definition describing how to classify values.
   */
  public void setClassificationDef(ClassificationDefinition classificationDef) {
    // Replaces the definition inside the existing params object. Any task built from getParams
    // afterwards sees the new value.
    this._params.setClassificationDefinition(classificationDef);
  }

  /**
   * Gets the ClassificationDefinition for how to classify values.
   * 
   */
  public ClassificationDefinition getClassificationDef() {
    return this._params.getClassificationDefinition();
  }

  /**
   * Gets a where clause for this query. The expression specified is evaluated against the source data to only process a
   * subset of the entire resource.
   */
  public String getWhere() {
    // Null if no where clause has been set on the params object.
    return this._params.getWhere();
  }

  /**
   * Sets a where clause for this query. The expression specified is evaluated against the source data to only process a
   * subset of the entire resource.
   */
  public void setWhere(String where) {
    this._params.setWhere(where);
  }

  /**
   * Package-private so GenerateRendererTask can read it. It returns the same instance, not a copy,
   * so later setter calls change what the next task built from it receives.
   */
  RendererGenerationParams getParams() {
    return this._params;
  }
}
