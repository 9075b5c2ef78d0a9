package com.esri.core.geodatabase;

import com.esri.core.internal.util.LibraryLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to a Geopackage, its feature tables and raster layers.
 * 
 * 
 * @see GeopackageFeatureTable
 */
final public class Geopackage {

  static {
    // Loads the native library when the class is first initialized, before any Geodatabase is
    // constructed.
    LibraryLoader.getInstance().initialize();
  }
  
  private final Geodatabase database;

  /**
   * Constructs a new Geopackage.
   * 
   * @param path   path to the Geopackage.
   * @throws FileNotFoundException
   */
  public Geopackage(String path) throws FileNotFoundException {
    // A null path is rejected here with a message. A FileNotFoundException can still come from the
    // Geodatabase constructor.
    if (path == null) {
      throw new NullPointerException("Path cannot be null.");
    }
    database = new Geodatabase(path);
  }

  /**
   * Returns a list of feature tables in this Geopackage.
   *
   * @return a list of {@link GeopackageFeatureTable}.
   */
  final public List<GeopackageFeatureTable> getGeopackageFeatureTables() {
    List<GeopackageFeatureTable> result = new ArrayList<GeopackageFeatureTable>();
    
    // Builds one new table object per layer name on every call. Tables are not cached, so repeated
    // calls return distinct instances.
    List<String> tableNames = database.getLayerNames();
    for (String name : tableNames){
      result.add(new GeopackageFeatureTable(name,this));
    }
       
    return result;
  }

  /**
   * Returns a specific table in this Geopackage.
   *
   * @param layerName the name of the feature table to access.
   * @return {@link GeopackageFeatureTable} with the specified layerName.
   */
  final public GeopackageFeatureTable getGeopackageFeatureTable(String layerName) {
    // The name is not checked against the layer names here.
    return new GeopackageFeatureTable(layerName, this);
  }

  /**
   * Returns a list of Raster layers names in this Geopackage.
   *
   * @return a list of raster layers.
   */
  final public List<String> getGeopackageRasterLayers() {
    return  database.getRasterLayerNames();
  }

  /**
   * Frees the native resources associated with this Geopackage.
   */
  final public void dispose() {
      database.dispose();
  }

  /** {@inheritDoc} */
  @Override
  final protected void finalize() {    
    // Releases native resources at collection if the caller never called dispose. If the caller
    // did, dispose runs again here.
    dispose();
  }

  /**
   * Retrieves the Native handle for a Geopackage.
   *
   * @return native handle of the Geopackage.
   */
  final public long getHandle() {
    return database.getHandle();
    
  }

  /**
   * Returns the path to the Geopackage.
   *
   * @return path to the Geopackage.
   */
  final public String getPath() {
    return database.getPath();
  }
  
  /**
   * Gets the geodatabase.
   * 
   * @return the geodatabase
   */
  final Geodatabase getDatabase(){
    return database;
  }

}
