package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class provides functionality to access and display locally stored map
 * tiles.
 * 
 */
public class ArcGISLocalTiledLayer extends TiledLayer {

  /**
   * Create a ArcGISLocalTiledLayer object from a folder of tiles.
   * 
   * @param url file type url or a folder path
   */
  public ArcGISLocalTiledLayer(String url) {
    this(url,true);
  }
  
  /**
   * Create a ArcGISLocalTile Layer object from a folder file path.
   * 
   * @param url file path
   * @param asyncInit whether to initialize the layer in the constructor.
   */
  public ArcGISLocalTiledLayer(String url, boolean asyncInit) {
    // Unlike the image service layer, initialization here runs on the calling thread when
    // asyncInit is true.
    super(url, true);
    if (asyncInit) {
      initLayer();
    }
  }
  
  /* (non-Javadoc)
   * @see com.esri.android.map.TiledLayer#create()
   */
  @Override
  protected long create() {
    return nativeCreateLayer();
  }
  
  /* (non-Javadoc)
   * @see com.esri.android.map.TiledLayer#initLayer()
   */
  @Override
  protected void initLayer() {
    
    // step1. call create
    if (nativeHandle == 0L) {
      nativeHandle = create();
    }
    if (nativeHandle == 0L) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED));
      return;
    }
    
    String path = getUrl();
    try {
      if (path.startsWith("file://")) {
        path = new URL(getUrl()).getFile();
      }

      File file = new File(path);
      // A missing path and a native initialization failure both give status -1001 and leave the
      // layer uninitialized.
      if ((!file.exists()) || (!nativeInitialize(nativeHandle, path))) {
        android.util.Log.e("ArcGIS", "url ="+getUrl()+" is invalid path."); 
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
        return;
      }
      setDefaultSpatialReference(SpatialReference
          .create(nativeGetSpatialReference(nativeHandle)));
      setFullExtent(getFullExtent());
      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    } catch (Exception e) {
      android.util.Log.e("ArcGIS", "url ="+getUrl(), e); 
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
    }

  }
  
  @Override
  public void reinitializeLayer(UserCredentials userCredentials) {
    super.reinitializeLayer(userCredentials);
  }
  
  /**
   * Points the layer at a new path, then reruns initialization without credentials.
   */
  public void reinitializeLayer(String tmpPath) {
    setUrl(tmpPath);
    super.reinitializeLayer(null);
  }
  
  /**
   * Get the MapService(on server) structure corresponding to the current local
   * cache/map package.
   * 
   */
  public List<ArcGISLayerInfo> getLayers() {
    // Always returns a list; any read or parse error is swallowed and the list returned may then
    // be empty or only partly filled.
    List<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();
    
    JsonParser jsonP = null;
    try {
      // As in initLayer, only a file type url goes through URL parsing; a plain path is used as is.
      String path = getUrl();
      if (path.startsWith("file://")) {
        path = new URL(getUrl()).getFile();
      }
      
      File file = new File(path);
      //extract the layer info from the map server description json file.
      if (file.isDirectory()) {
        // For a folder of tiles, the service description is expected two directory levels up, at
        // servicedescriptions/mapserver/mapserver.json.
        File mapserverFile = new File(file.getParentFile().getParentFile()
            .getAbsolutePath() + "/servicedescriptions/mapserver/mapserver.json");
        if (mapserverFile.exists()) {
          jsonP = JsonGeneratorUtil.createParser(new FileInputStream(
              mapserverFile));
          jsonP.nextToken();
          parseResources(jsonP, layers);
        }
      } else if (nativeHandle != 0L) {
        //get layer info from the legend json of the native layer
        String layerJson = nativeGetLegendJson(nativeHandle);
        if (layerJson != null && layerJson.length() > 0) {
         jsonP = JsonGeneratorUtil.createParser(layerJson);
          parseLayers(jsonP, layers);
        }
      }
      
    } catch (Exception e) {
      
    } finally {
      if (jsonP != null) {
        try {
          jsonP.close();
        } catch (IOException e) {
        
        }
      }
    }
    return layers;
  }
  
  /**
   * Size in pixels of the bitmap filled by the native thumbnail call.
   */
  final static int thumbnailWidth = 200;
  final static int thumbnailHeight = 133;
  
  /**
   * Get thumbnail for corresponding local map service,
   * and the return value null indicates the failed to get thumbnail.
   */
  public Bitmap getThumbnail() {
    try {
      String path = getUrl();
      if (path.startsWith("file://")) {
        path = new URL(getUrl()).getFile();
      }

      File file = new File(path);
  
      //extract thumbnail from the esriinfo folder of the package
      if (file.isDirectory()) {
        // For a folder of tiles, the thumbnail is read from esriinfo/thumbnail/thumbnail.png two
        // directory levels up, if that file exists.
        String imagePath = file.getParentFile().getParentFile()
            .getAbsolutePath() + "/esriinfo/thumbnail/thumbnail.png";
        if (new File(imagePath).exists()) {
          return BitmapFactory.decodeFile(imagePath);
        }
      } else if (nativeHandle != 0L) {
        //get thumbnail from the native layer
        Bitmap bmp = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight,
            Bitmap.Config.ARGB_8888);
        // The native call fills the given bitmap; when it returns false, the bitmap is dropped and
        // null is returned.
        boolean b = nativeGetThumbnail(nativeHandle, bmp);
        return b ? bmp : null;
      }
    } catch (Exception e) {
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      android.util.Log.w("ArcGIS", String.valueOf(cause.getMessage()));
    }
    
    return null;
  }
  
  private static void parseResources(JsonParser jsonP,
      List<ArcGISLayerInfo> layers)
          throws JsonParseException {
    
    // Expected structure: a top-level object whose resources array holds objects; each one's
    // contents object carries the layers array.
    if (jsonP.getCurrentToken() == JsonToken.START_OBJECT) {
      while (jsonP.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonP.getCurrentName();
        jsonP.nextToken();
        if ("resources".equals(key)) {
          if (jsonP.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jsonP.nextToken() != JsonToken.END_ARRAY) {
              parseContents(jsonP, layers);
            }
          }
        } else {
          jsonP.skipChildren();
        }
      }
    }
  }  
  
  private static void parseContents(JsonParser jsonP,
      List<ArcGISLayerInfo> layers)
          throws JsonParseException {
    
    if (jsonP.getCurrentToken() == JsonToken.START_OBJECT) {
      while (jsonP.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonP.getCurrentName();
        jsonP.nextToken();
        if ("contents".equals(key)) {
          parseLayers(jsonP, layers);
        } else {
          jsonP.skipChildren();
        }
      }
    }
  }
  
  private static void parseLayers(JsonParser jsonP,
      List<ArcGISLayerInfo> layers)
          throws JsonParseException {
    
    // The layers array is read from an object; anything else leaves the list unchanged.
    if (jsonP == null || !JsonGeneratorUtil.isObjectStart(jsonP)) {
      return;
    }
    
    while (jsonP.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonP.getCurrentName();
      jsonP.nextToken();
      if ("layers".equals(key)) {
        if (jsonP.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jsonP.nextToken() != JsonToken.END_ARRAY) {
            ArcGISLayerInfo layerInfo = ArcGISLayerInfo
                .fromJson(jsonP);
            if (layerInfo != null) {
              layers.add(layerInfo);
            }
          }
        }
      } else {
        jsonP.skipChildren();
      }
    }
  }
  
  native long nativeCreateLayer();
  native boolean nativeInitialize(long handle, String path);
  native String nativeGetLegendJson(long handle);
  native double[] nativeGetLODScales(long handle);
  native boolean nativeGetThumbnail(long handle, Object bitmap);
  native int nativeGetSpatialReference(long handle);
  
}
