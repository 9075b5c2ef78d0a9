package com.esri.core.map;

/**
 * Encapsulates the result of adding an attachment.
 */
public class AttachmentEditResult {
  /**
   * The edit result reports the add itself; the parent ID names the feature the attachment belongs
   * to.
   */
  private FeatureEditResult editResult;
  private long parentFeatureId;

  
  /**Gets the ID of the parent feature of the attachment
   * @return the parent feature ID
   */
  public long getParentFeatureId() {
    return parentFeatureId;
  }

  /**Gets the add attachment result
   * @return the feature edit result
   */
  public FeatureEditResult getEditResult() {
    return editResult;
  }
}
