package com.esri.android.map.osm;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Layer for displaying Open Street Map tiled basemap.
 * 
 */
public class OpenStreetMapLayer extends TiledServiceLayer {

  /**
   * standard list of pre-defined server url to fetch map tiles.
   */
  private static String[] DEFAULT_TILE_SERVERS = {
      "http://a.tile.openstreetmap.org", "http://b.tile.openstreetmap.org",
      "http://c.tile.openstreetmap.org" };

  /**
   * the maximum and minimum x- and y-coordinates for tiles of interest on and around the map.
   */
  public static final double XMIN = -20037508.34278,
      YMIN = -20037508.34278, XMAX = 20037508.34278,
      YMAX = 20037508.34278;

  private static final int TILE_WIDTH = 256, TILE_HEIGHT = 256;

  /**
   * default attribution text for this layer
   */
  private static String DEFAULT_ATTRIBUTION = "<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>";

  /**
   * resolution levels for level-of-details factors
   */
  private static final double RESOLUTIONS[] = { 156543.0339279998, 78271.5169639999,
      39135.7584820001, 19567.8792409999, 9783.93962049996, 4891.96981024998,
      2445.98490512499, 1222.99245256249, 611.49622628138, 305.748113140558,
      152.874056570411, 76.4370282850732, 38.2185141425366, 19.1092570712683,
      9.55462853563415, 4.77731426794937, 2.38865713397468, 1.19432856685505,
      .597164283559817, .298582141647617, .149291070823808, .074645535411904,
      .037322767705952, .018661383985268 };

  /**
   * scale levels for level-of-details factors
   */
  private static final double SCALES[] = { 5.91657527591555E8,
      2.95828763795777E8, 1.47914381897889E8, 7.3957190948944E7,
      3.6978595474472E7, 1.8489297737236E7, 9244648.868618, 4622324.434309,
      2311162.217155, 1155581.108577, 577790.554289, 288895.277144,
      144447.638572, 72223.819286, 36111.909643, 18055.954822, 9027.977411,
      4513.988705, 2256.994353, 1128.497176, 564.248588, 282.124294,
      141.062147, 70.531074, };

  /**
   * an index used to find the tile server that is responsible to deliver the current tile when needed.
   * Internally the value is incremented. When it reaches to the length of the tile servers, the value is reset.
   */
  private int serverIndex = 0;

  /**
   * reference to the tiled server urls
   */
  private String[] tileServerURLs;

  /**
   * reference to the minimum zoom level
   */
  private int minZoomLevel;

  /**
   * reference to the maximum zoom level
   */
  private int maxZoomLevel;

  /**
   * reference to the attribution text
   */
  private String attributionText;

  /**
   * A constructor for instantiating a Open Street Map layer.
   */
  public OpenStreetMapLayer() {
    this(true);
  }

  /**
   * A constructor for instantiating a Open Street Map layer with configuration data.
   * 
   * @param init initializes the layer if true.
   */
  public OpenStreetMapLayer(boolean init) {
    this(DEFAULT_TILE_SERVERS, 0, 18, DEFAULT_ATTRIBUTION, init);
  }

  /**
   * A constructor for instantiating an Open Street Map layer using specific data.
   * 
   * @param serverURLs a set of base URLs of the servers that deliver tiles for this layer; tiles are requested as
   *          "{serverURL}/{level}/{col}/{row}.png".
   * @param minZoomLevel the minimum level of detail value for this layer.
   * @param maxZoomLevel the maximum level of detail value for this layer.
   * @param attribution the text to display while on the map; optionally "null" may be passed instead.
   * @param initLayer initializes the layer on true.
   */
  public OpenStreetMapLayer(String[] serverURLs, int minZoomLevel, int maxZoomLevel, String attribution,  boolean initLayer) {
    // The base constructor runs before any field here is set, so the layer configuration is
    // applied only after it returns.
    super(initLayer);
    this.configure(serverURLs, minZoomLevel, maxZoomLevel, attribution, initLayer);
  }

  /**
   * Configures this layer with given parameters by internally setting its configuration data.
   * 
   * @param serverURLs a set of base URLs of the servers that deliver tiles for this layer; tiles are requested as
   *          "{serverURL}/{level}/{col}/{row}.png".
   * @param minZoomLevel the minimum level of detail value for this layer.
   * @param maxZoomLevel the maximum level of detail value for this layer.
   * @param attribution the text to display while on the map; optionally "null" may be passed instead.
   * @param initLayer initializes the layer on true.
   * @throws IllegalArgumentException if the tile server urls are null.
   * @throws IllegalArgumentException if the min/max zoom levels are set improperly.
   */
  private void configure(String[] serverURLs, int minZoomLevel, int maxZoomLevel, String attribution,
      boolean initLayer) {

    // Rejects a null array; the zoom check below caps maxZoomLevel at 24, the length of
    // RESOLUTIONS and SCALES, so the copies in initLayer stay in bounds.
    if (serverURLs == null || serverURLs.length < 0)
      throw new IllegalArgumentException("Tile server URLs cannot be null or empty");
    
    if ((minZoomLevel < 0 || minZoomLevel > maxZoomLevel) || (maxZoomLevel > OpenStreetMapLayer.RESOLUTIONS.length))
      throw new IllegalArgumentException ("minimum or maximum zoom levels are not set correctly");

    // copy server urls
    this.tileServerURLs = new String[serverURLs.length];
    // The layer keeps its own copy, so later writes to the caller's array do not change which
    // servers are used.
    System.arraycopy(serverURLs, 0, this.tileServerURLs, 0, serverURLs.length);

    // set zoom levels
    this.minZoomLevel = minZoomLevel;
    this.maxZoomLevel = maxZoomLevel;

    // set attribution
    this.attributionText = attribution;

    // reset the server index to 0
    this.serverIndex = 0;

    // initialize the layer (as long as the advise is on)
    if (initLayer) {
      // Initialization runs on the service executor, not the calling thread. If the executor
      // rejects the task, the error is only logged and the layer stays uninitialized.
      try {

        // initialize in a thread
        this.getServiceExecutor().submit(new Runnable() {

          @Override
          public void run() {

            OpenStreetMapLayer.this.initLayer();
          }
        });
      } catch (RejectedExecutionException rejectedExecutionException) {
        Log.e("ArcGIS", "initialization of the layer failed.", rejectedExecutionException);
      }
    }

  }

  /**
   * Returns the tiled server URLs established for this layer.
   * 
   * @return the tiled server URLs established for this layer.
   */
  public String[] getTileServerURLs() {
    // The internal array is returned as is, so writes to it change the URLs that getTile uses.
    return this.tileServerURLs;
  }

  /**
   * Returns the minimum zoom level established for this layer.
   * 
   * @return the minimum zoom level established for this layer.
   */
  public int getMinZoomLevel() {
    return this.minZoomLevel;
  }

  /**
   * Returns the maximum zoom level established for this layer.
   * 
   * @return the maximum zoom level established for this layer.
   */
  public int getMaxZoomLevel() {
    return this.maxZoomLevel;
  }

  /**
   * Returns the attribution text established for this layer.
   * 
   * @return the attribution text established for this layer.
   */
  public String getAttributionText() {
    return this.attributionText;
  }

  /**
   * Replaces every {KEY} in the tile server URLs with the given key.
   *
   * @param key authorized key to access tiles at servers.
   */
  public void setKey(String key) {
	  // With a null key, or before any URLs are set, this does nothing. Otherwise every URL is
	  // rebuilt into a new array, so each "{KEY}" placeholder is replaced only once.
	  if (key != null && tileServerURLs != null) {
	    ArrayList<String> urlList = new ArrayList<String>(tileServerURLs.length);
	    for (String url : tileServerURLs) {
	    	urlList.add(url.replaceAll("\\{KEY\\}", key));
	    }
	    tileServerURLs = urlList.toArray(new String[0]);
	  }
  }

  /**
   * Initializes the layer.
   * 
   * @see com.esri.android.map.TiledServiceLayer#initLayer()
   */
  @Override
  protected void initLayer() {
	  
	  // The native layer is created only if none exists yet. The second check catches the case
	  // where create() failed.
	  if (getID() == 0){
		  this.nativeHandle = create();
	  }
    // the native layer could not be created
    if (getID() == 0) {

      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      Log.e("ArcGIS", "name =" + getName());
    } else {

      try {
        // Only the first maxZoomLevel entries are copied. With the default of 18, that is entries
        // 0 through 17, which gives 18 levels in the TileInfo.
        final double[] tempResolutions = new double[this.maxZoomLevel];
        final double[] tempScales = new double[this.maxZoomLevel];
        System.arraycopy(OpenStreetMapLayer.RESOLUTIONS, 0, tempResolutions, 0, this.maxZoomLevel);
        System.arraycopy(OpenStreetMapLayer.SCALES, 0, tempScales, 0, this.maxZoomLevel);

        // Web Mercator projected coordinate system
        SpatialReference sr = SpatialReference.create(102100);
        this.setDefaultSpatialReference(sr);

        // The full extent and the tile origin at (XMIN, YMAX) use the same bounds, so tile rows
        // count downward from the top edge.
        this.setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));

        setTileInfo(new TileInfo(new Point(OpenStreetMapLayer.XMIN, OpenStreetMapLayer.YMAX), tempScales,
            tempResolutions, tempScales.length, 96, TILE_WIDTH, TILE_HEIGHT));

        // This runs only after the spatial reference, extent and tile info are set, because the
        // base initialization relies on them.
        super.initLayer();
      } catch (Exception e) {
        // Any failure while building the tiling scheme is reported through the status change
        // instead of being thrown to the executor.
        changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_OSM_LAYER));
        Log.e("ArcGIS", "OSM map name =" + getName(), e);
      }
    }
  }

  /**
   * Returns the array of byte that represents a tile image at the specified level, column, and row.
   * 
   * @param level the level at which the delivered tile resides.
   * @param col the column at which the delivered tile resides.
   * @param row the row at which the delivered tile resides.
   * @return the array of byte that represents a tile image at the specified level, column, and row.
   */
  @Override
  protected byte[] getTile(int level, int col, int row) {

    // get the appropriate server url for tile retrieval
    byte[] data = null;

    // do the level filter, only tiles in the range of minlevel and maxlevel are processed
    if (level < this.minZoomLevel || level > this.maxZoomLevel)
      data = new byte[0];
    else {

      // Requests rotate through the servers in order. With three URLs the index goes 0, 1, 2, 0,
      // and so on.
      String serverURL = this.tileServerURLs[this.serverIndex++];
      this.serverIndex = this.serverIndex < this.tileServerURLs.length ? this.serverIndex : 0;

      // Levels outside the min/max range never reach this call. They get an empty array, not null.
      data = ResourceFetcher.requestBytes(serverURL + "/" + level + "/" + col + "/" + row + ".png", (Map) null);
    }

    return data;
  }

}
