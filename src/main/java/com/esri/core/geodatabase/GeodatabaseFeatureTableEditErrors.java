/*
 * Gathers edit errors in two lists, one for feature edits and one for attachment edits, both
 * created empty so they are never null. The getters return the live lists, so errors added later
 * show up in lists already handed out.
 */
package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.List;

public class GeodatabaseFeatureTableEditErrors {
  private List<GeodatabaseEditError> featureEditResults;
  private List<GeodatabaseEditError> attachmentEditResults;
  
  public GeodatabaseFeatureTableEditErrors() {
    featureEditResults = new ArrayList<GeodatabaseEditError>();
    attachmentEditResults = new ArrayList<GeodatabaseEditError>(); 
  }
  
  public  List<GeodatabaseEditError> getFeatureEditResults() {
    return featureEditResults;
  }
  
  public  List<GeodatabaseEditError> getAttachmentEditResults() {
    return attachmentEditResults;
  }
  
  public void addAttachmentError(GeodatabaseEditError error) {
    attachmentEditResults.add(error);
  }
  
  public void addFeatureError(GeodatabaseEditError error) {
    featureEditResults.add(error);
  }
}
