package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.PlatformUtil;
import com.esri.core.internal.util.StorageUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a local geodatabase.
 * 
 */
public class Geodatabase {

  private static final String TEMP_FOLDER_NAME = "/GeodatabaseTempFolder";
  private static File tempFolder = null;

  static {
    // Platform initialization runs before isAndroid is queried.
    PlatformUtil.getInstance().initialize();
    if (PlatformUtil.getInstance().isAndroid()) {
      try {
        // The temp folder is fixed under the working directory. Files left there from earlier runs
        // are deleted at class load.
        String folderPath = StorageUtil.getWorkingDirectory().getAbsolutePath() + TEMP_FOLDER_NAME;
        tempFolder = new File(folderPath);
        if (tempFolder.exists()) {
          // Clean up leftover temporary files
          File[] dirFiles = tempFolder.listFiles();
          if (dirFiles != null) {
            for (File file : dirFiles) {
              try {
                // A file that fails to delete is left in place and does not abort class loading.
                file.delete();
              } catch (Exception e) {
                // ignored
              }
            }
          }
        } else {
          // The mkdir result is not checked. If it fails, setTempFolder below throws because the
          // directory is not writable.
          tempFolder.mkdir();
        }
        // A folder that is not a directory or not writable makes class initialization throw.
        setTempFolder(folderPath);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // handle of the native geodatabase
  private long handle = 0;

  // set once the native geodatabase has been released
  private final AtomicBoolean disposed = new AtomicBoolean(false);

  // Absolute path to geodb file
  private String path;

  // User credentials if this is a server database.
  private UserCredentials credentials;

  private Geodatabase(long handle) {
    this.handle = handle;
  }

  /* package */static native long nativeOpenShapefile(String shapefile);

  /* package */native long nativeCreate(String url, String loc, String alias, int wkid);

  /**
   * Gets the handle of the internal Geodatabase object.
   * 
   * @exclude
   */
  public long getHandle() {
    return handle;
  }

  native long nativeOpen(String path_, boolean create);

  native int[] nativeGetLayerIds(long handle);

  native boolean nativeCheckTableValid(long handle, int layerId);

  native boolean nativeHasChanges(long handle);

  native boolean nativeIsSyncEnabled(long handle);

  /**
   * @exclude
   */
  static native void nativeSetTempDir(String dir);

  native String[] nativeGetLayerNames(long handle);

  native String[] nativeGetRasterLayerNames(String path);

  native String nativeGetServiceURL(long handle);

  native void nativeSetUserInfo(long handle, String username, String token);

  native String nativeSyncServerDeltaDatabase(long handle, String deltaDatabasePath);

  native void nativeCreateDeltaDatabase(long handle, String deltaDatabasePath);

  native void nativeAcknowledgeUpload(long handle);

  /* package */static Geodatabase openShapefile(String shapefile) throws FileNotFoundException {
    File gdb = new File(shapefile);
    if (!gdb.exists()) {
      throw new FileNotFoundException(gdb + " does not exist.");
    }

    // The handle is not checked for zero here.
    long handle = nativeOpenShapefile(shapefile);
    Geodatabase dbFromShapefile = new Geodatabase(handle);
    return dbFromShapefile;
  }

  /* package */static File getTempFolder() {
    return tempFolder;
  }

  /**
   * Initializes a reference to an existing local geodatabase at the given path.
   * 
   * @param path the path to the geodatabase
   * @throws FileNotFoundException If a geodatabase at the given path cannot be opened.
   */
  public Geodatabase(String path) throws FileNotFoundException {
    this(path, false);
  }

  /**
   * @exclude
   */
  public Geodatabase(String path, boolean create) throws FileNotFoundException {
    File gdb = new File(path);
    if (!gdb.exists()) {
      throw new FileNotFoundException(gdb + " does not exist.");
    }
    // The absolute path is stored, but the native side receives the path exactly as given.
    this.path = gdb.getAbsolutePath();
    handle = nativeOpen(path, create);
  }

  /* package */Geodatabase() {

  }

  /* package */Geodatabase(String url, String loc, String alias, SpatialReference sr,
      UserCredentials credentials) {
    // A null spatial reference is passed as wkid 0.
    long handle = nativeCreate(url, loc, alias, sr != null ? sr.getID() : 0);

    // For created databases the alias is used as the path, and equality and hashing follow it.
    this.path = alias;
    this.credentials = credentials;
    this.handle = handle;
  }

  /**
   * Returns all of the {@link com.esri.core.geodatabase.GeodatabaseFeatureTable
   * GeodatabaseFeatureTable} objects within this {@link com.esri.core.geodatabase.Geodatabase
   * Geodatabase}.
   * 
   * @return a list of {@link com.esri.core.geodatabase.GeodatabaseFeatureTable
   *         GeodatabaseFeatureTable} objects.
   */
  public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
    ArrayList<GeodatabaseFeatureTable> tables = new ArrayList<GeodatabaseFeatureTable>();
    // This assumes a non-null array; unlike hasLayerId, there is no null check.
    int[] layers = nativeGetLayerIds(handle);
    for (int i : layers) {
      tables.add(new GeodatabaseFeatureTable(i, this));
    }
    return tables;
  }

  /**
   * Checks to see if any of the {@link com.esri.core.geodatabase.GeodatabaseFeatureTable
   * GeodatabaseFeatureTable} objects within this {@link com.esri.core.geodatabase.Geodatabase
   * Geodatabase} have local edits that have not been synchronized.
   * 
   * @return True if the {@link com.esri.core.geodatabase.Geodatabase Geodatabase} has local edits
   *         not yet synchronized. Otherwise, false.
   */
  public boolean hasLocalEdits() {
    return nativeHasChanges(handle);
  }

  /**
   * Returns the synchronization model for the {@link com.esri.core.geodatabase.Geodatabase
   * Geodatabase}.
   * 
   * @return the synchronization model for the {@link com.esri.core.geodatabase.Geodatabase
   *         Geodatabase}. For a {@link com.esri.core.geodatabase.Geodatabase Geodatabase} not
   *         currently enabled for synchronization, this function may return null.
   */
  public SyncModel getSyncModel() {
    // This defaults to GEODATABASE when no sync parameters are found, so it never actually returns
    // null.
    SyncModel syncModel = SyncModel.GEODATABASE;

    SyncGeodatabaseParameters params = getSyncParameters();
    if (params != null) {
      syncModel = params.getSyncModel();
    }
    return syncModel;
  }

  /**
   * Checks to see if the {@link com.esri.core.geodatabase.Geodatabase Geodatabase} is
   * synchronization enabled.
   * 
   * @return True if synchronization is enabled for the {@link com.esri.core.geodatabase.Geodatabase
   *         Geodatabase}. Otherwise, false.
   */
  public boolean isSyncEnabled() {
    return nativeIsSyncEnabled(getHandle());
  }

  @Override
  public String toString() {
    return "Geodatabase [gdbPath=" + path + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash uses only the path, to stay consistent with equals.
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Geodatabase other = (Geodatabase) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    return true;
  }

  @Override
  protected void finalize() {
    release();
  }

  /**
   * Disposes/closes this {@link com.esri.core.geodatabase.Geodatabase Geodatabase}.
   */
  public void dispose() {
    release();
  }

  private void release() {
    if (disposed.compareAndSet(false, true)) {
      nativeRelease(getHandle());
      handle = 0;
    }
  }

  native boolean nativeRelease(long handle);

  /**
   * Returns the absolute path to the geodatabase file.
   * 
   * @return the absolute path to the geodatabase file.
   */
  public String getPath() {
    return path;
  }

  public GenerateGeodatabaseParameters getRegisterParameters() {
    // If getSyncParameters returns null, this throws NullPointerException.
    return new GenerateGeodatabaseParameters(getSyncParameters().toJson(true));
  }

  native String nativeGetSyncParameters(long handle);

  native void nativeSetSyncParameters(long handle, String params);

  /**
   * Returns the {@link com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters
   * SyncGeodatabaseParameters} used when the {@link com.esri.core.geodatabase.Geodatabase
   * Geodatabase} was last registered or synchronized.
   * 
   * @return the {@link com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters
   *         SyncGeodatabaseParameters} for the {@link com.esri.core.geodatabase.Geodatabase
   *         Geodatabase}.
   */
  public SyncGeodatabaseParameters getSyncParameters() {
    String json = nativeGetSyncParameters(handle);
    // The native JSON is parsed on every call, so each call returns a fresh object.
    return SyncGeodatabaseParameters.fromJson(JsonGeneratorUtil.createParser(json));
  }

  /**
   * Sets the {@link com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters
   * SyncGeodatabaseParameters} for the {@link com.esri.core.geodatabase.Geodatabase Geodatabase}.
   * 
   * @param params a {@link com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters
   *        SyncGeodatabaseParameters} object with which to update the
   *        {@link com.esri.core.geodatabase.Geodatabase Geodatabase}.
   */
  public void setSyncParameters(SyncGeodatabaseParameters params) throws IOException {
    nativeSetSyncParameters(handle, params.toJson(false));
  }

  /**
   * @exclude
   */
  public void createClientDelta(String clientDBPath) {
    nativeCreateDeltaDatabase(handle, clientDBPath);
  }

  /**
   * Acknowledges the success of an 'upload only' synchronization.
   * 
   * @param params the {@link com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters
   *        SyncGeodatabaseParameters} used to perform the 'upload only' operation.
   */
  public void acknowledgeUpload(SyncGeodatabaseParameters params) {
    // The params argument is not used; only the handle is acknowledged.
    nativeAcknowledgeUpload(handle);
  }

  /**
   * @exclude
   */
  public String syncServerDelta(String serverDBPath) {
    return nativeSyncServerDeltaDatabase(handle, serverDBPath);
  }

  /**
   * @exclude
   */
  native void nativeAcknowledgeUploadByIds(long handle, int[] addObjectIds);

  /* package */void setUserInfo(String username, String token) {
    nativeSetUserInfo(getHandle(), username, token);
  }

  native void nativeAddTable(long handle, String tableId, String layerIds, int spatialRefId);

  /* package */void addTable(String tableId, String layerIds, SpatialReference sr) {
    nativeAddTable(handle, tableId, layerIds, sr != null ? sr.getID() : 0);
  }

  /* package */native void nativeReRegister(long handle, String url, String tableIds);

  /**
   * Refreshes the information associated with a {@link com.esri.core.geodatabase.Geodatabase
   * Geodatabase} that was created by locally downloading or recreating an ArcGIS Server-based
   * geodatabase.
   * 
   * @param url the URL of the ArcGIS Server FeatureServer or MapServer from which the
   *        {@link com.esri.core.geodatabase.Geodatabase Geodatabase} was originally created.
   * @param tableIDs a comma-delimited list of table IDs which exist in the server
   *        {@link com.esri.core.geodatabase.Geodatabase Geodatabase}, or null to indicate all
   *        tables should be used.
   */
  public void reRegister(String url, String tableIDs) {
    nativeReRegister(handle, url, tableIDs);
  }

  /**
   * Sets the path to the directory used to store temporary files for geodatabases.
   * 
   * @param tempDir The absolute path to the intended temporary directory. It must be an existing,
   *        writable directory; otherwise a RuntimeException is thrown.
   */
  @Deprecated
  public static void setTempFolder(String tempDir) {
    boolean valid = false;
    // A null or empty path is rejected in the same way as a missing or read-only directory.
    if (tempDir != null && tempDir.length() > 0) {
      File tf = new File(tempDir);
      valid = tf.isDirectory() && tf.canWrite();
    }

    if (!valid) {
      throw new RuntimeException("The geodatabase temporary folder " + tempDir + " is not set.");
    }

    nativeSetTempDir(tempDir);
  }

  /**
   * List of feature layers
   */
  /* package */List<String> getLayerNames() {
    String[] layerNames = nativeGetLayerNames(handle);

    if (null == layerNames) {
      return Collections.emptyList();
    } else {
      return Arrays.asList(layerNames);
    }
  }

  /**
   * List of raster layers
   */
  /* package */List<String> getRasterLayerNames() {
    // This is keyed by path rather than handle, so it does not depend on the database being open.
    String[] layerNames = nativeGetRasterLayerNames(path);

    if (null == layerNames) {
      return Collections.emptyList();
    } else {
      return Arrays.asList(layerNames);
    }
  }

  /**
   * Gets the URL of the ArcGIS Server FeatureServer or MapServer to which the local
   * {@link com.esri.core.geodatabase.Geodatabase Geodatabase} is associated with.
   * 
   * @return The URL as a String.
   */
  public String getServiceURL() {
    String svcUrl = nativeGetServiceURL(handle);
    if (svcUrl == null) {
      // A missing URL is reported as an empty string, never as null.
      return "";
    }

    return svcUrl;
  }

  /**
   * Checks to see if a {@link com.esri.core.geodatabase.GeodatabaseFeatureTable
   * GeodatabaseFeatureTable} exists with the given layerId.
   * 
   * @param layerId the layerId to check for within the Geodatabase
   * @return True if the layerId already exists. Otherwise, false.
   */
  boolean hasLayerId(int layerId) {
    int[] layerIds = nativeGetLayerIds(handle);
    boolean hasIt = false;
    if (layerIds != null) {
      for (int id : layerIds) {
        if (id == layerId) {
          hasIt = true;
          break;
        }
      }
    }
    return hasIt;
  }

  /**
   * @exclude
   */
  public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(int layerId) {
    // The layer id is checked natively before the table wrapper is built; an unknown id throws.
    if (!nativeCheckTableValid(handle, layerId)) {
      throw new RuntimeException("Table for layer " + layerId
          + " does not exist in the geodatabase.");
    }
    return new GeodatabaseFeatureTable(layerId, this);
  }
}
