/*
 * Loads a web map's layers on a background thread and adds them to a MapView on the UI thread
 * through AsyncTask. loadLayers builds one ordered list: basemap layers first, then operational
 * layers, then reference layers. A WebMapLayerSource can replace the first and last groups, either
 * with a different BaseMap or with ready-made layer lists. Every layer in the basemap or reference
 * group is flagged as a web map base layer. onPostExecute then adds the layers in that order.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Web map layers loading task.
 * A task to loads layers and add them to a MapView. It allows to provide
 * authentication information via passing a {@link OnWebMapLoadListener}.
 */
class WebMapLayersTask extends AsyncTask<WebMap, Void, List<Layer>>
{
   private final MapView mapView;
   private final OnWebMapLoadListener listener;
   private final WebMapLayerSource layerSource;

   /**
    * Holds either a replacement BaseMap or two ready-made layer lists, never both. The BaseMap
    * constructor leaves both lists empty, so hasLayers is false and loadLayers takes the basemap
    * path.
    */
   static class WebMapLayerSource
   {
      private final BaseMap baseMap;
      private final List<Layer> layersBefore;
      private final List<Layer> layersAfter;

      public WebMapLayerSource(BaseMap baseMap)
      {
         this.baseMap = baseMap;
         this.layersBefore = Collections.emptyList();
         this.layersAfter = Collections.emptyList();
      }

      public WebMapLayerSource(List<Layer> layersBefore, List<Layer> layersAfter)
      {
         this.baseMap = null;
         // Null lists become empty lists, so hasLayers and the loops in loadLayers never meet
         // null.
         this.layersBefore = layersBefore == null ? Collections.<Layer>emptyList() : layersBefore;
         this.layersAfter = layersAfter == null ? Collections.<Layer>emptyList() : layersAfter;
      }

      public BaseMap getBaseMap()
      {
         return baseMap;
      }

      public List<Layer> getLayersBefore()
      {
         return layersBefore;
      }

      public List<Layer> getLayersAfter()
      {
         return layersAfter;
      }

      public boolean hasLayers()
      {
         return !layersBefore.isEmpty() || !layersAfter.isEmpty();
      }
   }

   /**
    * Creates a {@link WebMapLayersTask} instance.
    */
   public WebMapLayersTask(MapView mapView,WebMapLayerSource layerSource,
                           OnWebMapLoadListener listener)
   {
      this.listener = listener;
      this.mapView = mapView;
      this.layerSource = layerSource;
   }

   @Override
   protected List<Layer> doInBackground(WebMap... wm)
   {
      return loadLayers(wm);
   }

   /**
    * Loads layers.
    */
   protected List<Layer> loadLayers(WebMap... wm)
   {
      List<Layer> loadedLayers = new ArrayList<Layer>();
      WebMap webMap;
      try
      {
         // Only the first web map is used. An empty array throws here, which reports an init
         // failure and returns an empty list.
         webMap = wm == null ? null : wm[0];
      }
      catch (Throwable e)
      {
         mapView.reportInitFailure(e);
         return loadedLayers;
      }
      // Stays null when the source holds layer lists, since the basemap lookup only runs in the
      // else branch.
      BaseMap baseMap = null;
      if (webMap == null)
         return loadedLayers;

      try
      {
         PortalItem wmItem = webMap.getInfo();
         Portal portal = wmItem != null ? wmItem.getPortal() : null;
         BaseMapLayerLoader layerLoader = new BaseMapLayerLoader(webMap,
                             mapView, portal, true, listener);

         // Add the base map layers
         // If there is custom baseMap use that
         List<WebMapLayer> referenceLayers = new ArrayList<WebMapLayer>();
         // When the source holds layers, the web map's own basemap is ignored entirely.
         // referenceLayers then stays empty, so the reference branch below is skipped too.
         if (layerSource != null && layerSource.hasLayers())
         {
            // If there is a layer source with non null baseMap, the layersBefore list will be empty
            loadedLayers.addAll(layerSource.getLayersBefore());
            for (Layer layer : layerSource.getLayersBefore()) {
               layer.setWebMapBaselayer(true);
            }
         }
         else
         {
            if (layerSource != null)
               baseMap = layerSource.getBaseMap();
            // If not use WebMap baseMap
            if (baseMap == null)
               baseMap = webMap.getBaseMap();

            // Reference layers are set aside here, so they are loaded after the operational layers
            // and land after them in the list rather than with the basemap.
            if (baseMap != null && baseMap.getBaseMapLayers() != null && !baseMap.getBaseMapLayers().isEmpty()) {
               List<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();
               for (WebMapLayer l : baseMap.getBaseMapLayers()) {
                  if (l.isReference()) {
                     referenceLayers.add(l);
                  } else {
                     baseMapLayers.add(l);
                  }
               }
               List<Layer> basemapServiceLayers = layerLoader.loadLayers(baseMapLayers);
               loadedLayers.addAll(basemapServiceLayers);
               for (Layer layer : basemapServiceLayers) {
                  layer.setWebMapBaselayer(true);
               }
            }
         }

         // Add the operational layers
         loadedLayers.addAll(layerLoader.loadLayers(webMap.getOperationalLayers()));

         // Add the reference layers
         if (layerSource != null && layerSource.hasLayers())
         {
            // Use the layer source's layers that go after the operational layers
            loadedLayers.addAll(layerSource.getLayersAfter());
            for (Layer layer : layerSource.getLayersAfter()) {
               layer.setWebMapBaselayer(true);
            }
         }
         else
         {
            List<Layer> referenceServiceLayers = layerLoader.loadLayers(referenceLayers);
            loadedLayers.addAll(referenceServiceLayers);
            for (Layer layer : referenceServiceLayers) {
               layer.setWebMapBaselayer(true);
            }
         }
      }
      catch (UnsupportedOperationException ex)
      {
         // Layers already added to loadedLayers before a failure are still returned and added to
         // the map.
         mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER));
         Log.e("ArcGIS", "Unsupported WebMap content.", ex);
      }
      catch (Throwable e)
      {
         // Any other failure is reported the same way, and the partial list is still returned.
         mapView.reportInitFailure(e);
      }
      return loadedLayers;
   }

   @Override
   protected void onPostExecute(List<Layer> result)
   {
      // AsyncTask runs this on the UI thread once doInBackground has finished.
      addLayersToMap(result);
   }

   /**
    * Adds layers to a {@link MapView}.
    */
   protected void addLayersToMap(List<Layer> result)
   {
      super.onPostExecute(result);
      if (mapView != null)
      {
         // Layers are added in list order: basemap, operational, reference. Null entries are
         // skipped.
         for (Layer layer : result)
         {
            if (layer != null)
               mapView.addLayer(layer);
         }
      }
   }
}
