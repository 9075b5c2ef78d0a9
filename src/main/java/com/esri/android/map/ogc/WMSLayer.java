package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.wms.GetCapabilitiesParams;
import com.esri.core.internal.tasks.wms.GetCapabilitiesTask;
import com.esri.core.internal.tasks.wms.GetMapParams;
import com.esri.core.internal.tasks.wms.GetMapTask;
import com.esri.core.internal.tasks.wms.Layer;
import com.esri.core.internal.tasks.wms.LayerExtent;
import com.esri.core.internal.tasks.wms.WmsCapabilities;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * Dynamic layer that fetches each image with a WMS GetMap request, using capabilities read once at
 * init.
 */
public class WMSLayer extends DynamicLayer {
  private Set<String> supportedSrsSet = new LinkedHashSet<String>();
  private String currentSrs;


  private String[] visibleLayers = (String[]) null;
  private boolean transparent = true;

  private String[] layerNames = (String[]) null;
  private String imageFormat = "image/png";

  private List<WMSLayerInfo> layerInfos;

  private String version = null;

  private boolean fillSupportedSRs = true;
  private boolean spatialRefGiven = false;

  private String serviceName = null;
  private String[] supportedImageFormats = (String[]) null;

  /**
   * A constructor
   * 
   * @param url
   *          The URL of service endpoint
   */
  public WMSLayer(String url) {
    this(url, null, true, null, null, true);
  }

  /**
   * A constructor
   * 
   * @param url
   *          The URL of service endpoint
   * @param layers
   *          The visible layers
   */
  public WMSLayer(String url, String[] layers) {
    this(url, null, true, layers, null, true);
  }

  /**
   * A constructor
   * 
   * @param url
   *          The URL of service endpoint
   * @param sr
   *          The spatial reference of the layer
   */
  public WMSLayer(String url, SpatialReference sr) {
    this(url, sr, true, null, null, true);
  }

  /**
   * A constructor
   * 
   * @param url
   *          The URL of service endpoint
   * @param fillsrs
   *          If fill the supported spatial reference in the WMS response
   */
  public WMSLayer(String url, boolean fillsrs) {
    this(url, null, fillsrs, null, null, true);
  }

  /**
   * A constructor
   * 
   * @param url
   *          The URL of service endpoint
   * @param sr
   *          The spatial reference of the layer
   * @param fillsrs
   *          If fill the supported spatial reference in the WMS response
   * @param initAsync
   *          If the initialization is asychonized
   */

  public WMSLayer(String url, SpatialReference sr, boolean fillsrs,
      String[] visibleLayerNames, UserCredentials creds, boolean initAsync) {
    super(url);

    setCredentials(creds);
    visibleLayers = visibleLayerNames;
    fillSupportedSRs = fillsrs;
    setDefaultSpatialReference(sr);
    if (sr != null)
      spatialRefGiven = true;

    // If the pool rejects the task, initialization never runs and the layer stays uninitialized.
    if (initAsync)
      try {
        getPoolExecutor().submit(new Runnable() {
          public void run() {
            initLayer();
          }
        });
      } catch (RejectedExecutionException rejected) {
      }
  }

  /**
   * Get all layers
   * 
   * @return The layer information in WMSLayerInfo[]
   */
  public WMSLayerInfo[] getLayers() {
    // Returns null rather than an empty array when no layer info was read.
    return (((layerInfos == null) || (layerInfos.size() == 0)) ? null
        : (WMSLayerInfo[]) layerInfos.toArray(new WMSLayerInfo[0]));
  }

  /**
   * Get visible layer names.
   * 
   * @return The layer names in string array.
   */
  public String[] getVisibleLayers() {
    return ((String[]) this.visibleLayers);
  }

  /**
   * Set the names of the layers that are visible.
   * 
   * @param names
   *          The layer names in string array that are visible.
   */
  public void setVisibleLayer(String[] names) {
    this.visibleLayers = names;
  }

  /**
   * Get supported Image formats.
   * 
   * @return The format of images in string array.
   */
  public String[] getSupportedImageFormats() {
    return this.supportedImageFormats;
  }

  /**
   * Get the supported spatial reference.
   * 
   * @return The spatial references in object array.
   */
  public SpatialReference[] getSupportedSpatialReferences() {
    // Null unless fillsrs was set and the service listed more than one wkid.
    return (SpatialReference[]) (SpatialReference[]) this.supportedSRs;
  }

  /**
   * Without an explicit visible list, every named layer from the capabilities is requested.
   */
  @Override
  protected byte[] getImage(int w, int h, Envelope extent) {
    // create the parameter for the get map task
    GetMapParams param = new GetMapParams(this.getVersion(),
        this.visibleLayers == null ? this.layerNames : this.visibleLayers,
        this.currentSrs, extent, w, h,
        this.imageFormat == null ? null : this.imageFormat, this.transparent);

    // create a get map task so we can retrieve the image data
    GetMapTask task = new GetMapTask(param, this.serviceName, credentials);

    return task.fetchMap();
  }

  /**
   * Set the format of requested images. Default format is "image/png"
   * 
   * @param format
   */
  public void setImageFormat(String format) {
    this.imageFormat = format;
  }

  /**
   * Get the transparent setting.
   * 
   * @return True if transparent; False, otherwise.
   */
  public boolean isTransparent() {
    return this.transparent;
  }

  /**
   * Set the requested forground image transparent or not. Default is True
   * 
   * @param t
   */
  public void setTransparent(boolean t) {
    this.transparent = t;
  }

  /**
   * @return the imageFormat
   */
  public String getImageFormat() {
    return this.imageFormat;
  }

  /**
   * Get the WMS version reported by the service.
   * 
   * @return the version string
   */
  public String getVersion() {
    return this.version;
  }

  @Override
  protected void updateSpatialReferenceStatus(int status) {

    // if no spatial reference was given to the layer, select one of the
    // service's spatial references that matches the map
    if ((!this.spatialRefGiven) && (status == 2)
        && (supportedSrsSet != null)) {
      boolean found = false;
      // The set keeps insertion order, so the first matching SRS listed wins.
      for (Iterator iterator = supportedSrsSet.iterator(); iterator
          .hasNext();) {
        String srs = (String) iterator.next();

        int wkid = LayerExtent.getWkid(srs);
        int latestWkid = getSpatialReference().getLatestID();
        if (latestWkid == 3857) {
          // A Web Mercator map accepts any of the Web Mercator wkids a service may list.
          if ((wkid == 3857) || (wkid == 3785) || (wkid == 102100) // WGS84_WEB_MERCATOR
              || (wkid == 102113)) {
            currentSrs = srs;
            found = true;
            break;
          }
        } else if (wkid == latestWkid) {
          currentSrs = srs;
          found = true;
          break;
        }
      }

      // otherwise derive the SRS from the map's spatial reference
      if (!found) {
        // No listed SRS matched, so one is derived from the map's spatial reference.
        currentSrs = LayerExtent.getSrs(getSpatialReference(), null);
      }
    }

    super.updateSpatialReferenceStatus(status);
  }

  @Override
  protected void initLayer() {
    // The native handle is created once and reused if init runs again.
    if (nativeHandle == 0L)
      nativeHandle = create();

    if (nativeHandle == 0L) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      Log.e("ArcGIS", "initialize fail : "
          + OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      return;
    }

    try {

      SpatialReference sr = getDefaultSpatialReference();
      if (sr != null) {
        // A given spatial reference must have a real wkid; -1 fails init with status -1002.
        if (sr.getID() == -1) {
          throw new RuntimeException(
              "The Spatial reference has to have a valid id");
        }
      }

      WmsCapabilities capabilities = null;
      // Capabilities set beforehand as serviceInfo are reused, so no request is made.
      if (serviceInfo != null)
        capabilities = (WmsCapabilities) serviceInfo;
      else {
        capabilities = new GetCapabilitiesTask(new GetCapabilitiesParams(),
            getUrl(), credentials).execute();
      }
      this.version = capabilities.getVersion();
      serviceName = capabilities.getUpdateSequence();
      // Falls back to the URL when the capabilities carry no update sequence.
      if (serviceName == null)
        serviceName = this.getUrl();
      supportedSrsSet.addAll(capabilities.getLayerNames());

      supportedImageFormats = ((String[]) capabilities.getFormats().toArray(
          new String[0]));
      // Without a given spatial reference, the service's own spatial reference and extent are
      // adopted. Otherwise the SRS is matched to the given one, and the first layer's envelope
      // sets the extents.
      if (!spatialRefGiven) {
        setDefaultSpatialReference(capabilities.getSpatialReference());
        setFullExtent(capabilities.getEnvelope());
        setInitialExtent(capabilities.getEnvelope());
        currentSrs = capabilities.getExtent().getSrs();
      } else {
        currentSrs = LayerExtent.getSrs(getDefaultSpatialReference(),
            capabilities.getLayerNames());

        Layer l = (Layer) capabilities.getLayers().get(0);
        Envelope env = capabilities.findLayerEnvelope(l, currentSrs,
            getDefaultSpatialReference(), this.version);
        setFullExtent(env);
        setInitialExtent(env);
      }
      // Create a spatial Reference list from the SRS list
      if (fillSupportedSRs) {
        int[] srsList = LayerExtent.getWkids(this.supportedSrsSet);
        // A list is only built when there is more than one wkid.
        if ((srsList != null) && (srsList.length > 1)) {
          supportedSRs = new SpatialReference[srsList.length];
          for (int i = 0; i < srsList.length; i++)
            this.supportedSRs[i] = SpatialReference.create(srsList[i]);
        }
      }
      // Root layers give a flat list of top-level entries only; otherwise every layer tree is
      // flattened.
      if (capabilities.getRootLayers() != null) {
        if (capabilities.getRootLayers().size() > 0) {
          this.layerInfos = new ArrayList<WMSLayerInfo>();
          for (Layer layer : capabilities.getRootLayers()) {
            WMSLayerInfo layerinfo = new WMSLayerInfo();
            layerinfo.setName(layer.getName());
            layerinfo.setTitle(layer.getTitle());
            layerinfo.setLegendURL(layer.getLegendUrl());
            layerInfos.add(layerinfo);
          }
        }
      } else {
        for (Layer layer : capabilities.getLayers()) {
          if (layerInfos == null) {
            this.layerInfos = new LinkedList<WMSLayerInfo>();
          }
          layerInfos.addAll(flattenLayerInfos(layer));
        }
      }

      if ((layerInfos != null) && (layerInfos.size() > 0)) {
        // Unnamed entries are skipped; these names are the default layers for GetMap.
        List<String> nameList = new ArrayList<String>();
        for (WMSLayerInfo WMSLayerInfo : layerInfos) {
          if (WMSLayerInfo.getName() != null)
            nameList.add(WMSLayerInfo.getName());
        }
        layerNames = nameList.toArray(new String[0]);
      }

      super.initLayer();
    } catch (Exception e) {
      Log.e("ArcGIS", "url =" + this.getUrl(), e);
      // Security failures report their own code; every other failure reports -1002.
      if ((e instanceof EsriSecurityException))
        changeStatus(OnStatusChangedListener.STATUS
            .fromInt(((EsriSecurityException) e).getCode()));
      else
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
    }
  }

  /**
   * Breadth-first copy of a layer tree. The result holds the root first, then each level in order,
   * and every info also links its children.
   */
  private List<WMSLayerInfo> flattenLayerInfos(Layer layer) {
    if (layer == null)
      return null;
    List<WMSLayerInfo> list = new ArrayList<WMSLayerInfo>();
    Queue<Layer> queue = new LinkedList<Layer>();
    // Runs in step with queue, so each polled layer is paired with the info object made for it.
    Queue<WMSLayerInfo> infoQueue = new LinkedList<WMSLayerInfo>();
    queue.add(layer);
    infoQueue.add(new WMSLayerInfo());
    // breadth-first walk of the layer tree, mirroring each layer as a
    // WMSLayerInfo
    while (true) {
      Layer l = queue.poll();

      if (l == null)
        break;
      WMSLayerInfo info = infoQueue.poll();
      info.setName(l.getName());
      info.setTitle(l.getTitle());
      info.setLegendURL(l.getLegendUrl());
      info.setExtent(l.getExtent());
      info.setSpatialReference(l.getSpatialReference());

      if ((l.getChildren() != null) && (l.getChildren().size() > 0)) {
        List<WMSLayerInfo> subLayers = new ArrayList<WMSLayerInfo>();

        for (Layer child : l.getChildren()) {
          // The child info is attached to its parent now and filled in when the child is polled.
          WMSLayerInfo childInfo = new WMSLayerInfo();
          subLayers.add(childInfo);
          queue.add(child);
          infoQueue.add(childInfo);
        }

        info.setSubLayers(subLayers);
      }

      list.add(info);
    }

    return list;
  }

}
