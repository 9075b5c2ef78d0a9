package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Abstract contract for a table of features addressed by long ids. Only updateFeature and
 * updateFeatures declare TableException, so implementations of addFeature, addFeatures,
 * deleteFeature and deleteFeatures can signal failure only with unchecked exceptions. Callers
 * should check isEditable before any edit method.
 */
public abstract class FeatureTable {
  /**
   * Spatial reference used for a feature table.
   */
  public abstract SpatialReference getSpatialReference();

  /**
   * Indicates whether underlying features have geometry.
   * @return True if the table contains a geometry column, otherwise false.
   */
  public abstract boolean hasGeometry();

  /**
   * Indicates whether underlying table is editable, can be used to test if operations like the following are allowed.
   * 
   * @see FeatureTable#addFeature(Feature feature)
   * @see FeatureTable#addFeatures(List features)
   * @see FeatureTable#updateFeature(long id, Feature feature)
   * @see FeatureTable#deleteFeature(long id)
   */
  public abstract boolean isEditable();

  /**
   * Retrieves the result of a query on the data set.
   * 
   * @param queryParams specify the query parameters to determine set of records.
   * @param callback to be called with the query results.
   * @return a future object for the query results.
   */
  public abstract Future<FeatureResult> queryFeatures(QueryParameters queryParams,
      CallbackListener<FeatureResult> callback);

  /**
   * Retrieves the ids of records matching the given query.
   * 
   * @param queryParams specify the query parameters to determine set of records.
   * @param callback to be called with the query results.
   * @return a future object for the query results.
   */
  public abstract Future<long[]> queryIds(QueryParameters queryParams, CallbackListener<long[]> callback);

  /**
   * @param id to identify the requested feature
   * @return the requested feature, or null if the feature id is not valid.
   */
  public abstract Feature getFeature(long id);

  /**
   * @param ids to identify the requested features, if any id is invalid it is ignored.
   * @return the requested features.
   */
  public abstract FeatureResult getFeatures(long[] ids);

  /**
   * @return full extent of the underlying table in the spatial reference of the table.
   */
  public abstract Envelope getExtent();

  /**
   * fields describing the feature attributes.
   * @param name of the field.
   * @return the field matching the name, null otherwise.
   */
  public abstract com.esri.core.map.Field getField(String name);

  /**
   * fields describing the feature attributes.
   * @return the fields, null if the table has no fields.
   */
  public abstract List<com.esri.core.map.Field> getFields();

  /**
   * @return number of feature present in the table.
   */
  public abstract long getNumberOfFeatures();

  /**
   * @return table name.
   */
  public abstract String getTableName();

  /**
   * @return provides copyright text, null if no copyright exists.
   * 
   */
  public abstract String getCopyright();

  /**
   * Updates a feature of data set.
   * 
   * @param id to identify the the feature
   * @param feature new feature object which overrides existing one.
   * @throws TableException when table is not editable
   * @see FeatureTable#isEditable()
   */
  public abstract void updateFeature(long id, Feature feature) throws TableException;

  /**
   * inserts a new feature into data set.
   * 
   * @param feature to be added to the data set.
   * @see FeatureTable#isEditable()
   */
  public abstract long addFeature(Feature feature);

  /**
   * update the features represented by their id with feature object to override the existing one.
   * 
   * @param ids ids of the features to be updated.
   * @param features the new features to add to the data set.
   * @throws TableException when table is not editable or unable to update
   * @see FeatureTable#isEditable()
   */
  public abstract void updateFeatures(long[] ids, List<Feature> features) throws TableException;

  /**
   * deletes a feature/record with the given id.
   * 
   * @param id to identify the the feature
   * @see FeatureTable#isEditable()
   */
  public abstract void deleteFeature(long id);

  /**
   * add new features to the data set.
   * 
   * @param features data set to be added.
   * @return the ids of the added features.
   * @see FeatureTable#isEditable()
   */
  public abstract long[] addFeatures(List<Feature> features);

  /**
   * delete a set of features from data set.
   * 
   * @param ids ids to identify the features
   * @see FeatureTable#isEditable()
   */
  public abstract void deleteFeatures(long[] ids);

  /**
   * Builds its text from the abstract getTableName, so the result depends entirely on the
   * subclass.
   */
  @Override
  public String toString() {
    // If getTableName throws, toString throws too. A null name prints as "null".
    return "FeatureTable [getTableName()=" + getTableName() + "]";
  }
}
