package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs a service task for a web map layer and reports load errors to the
 * listener.
 */
class WebMapLoadCallable<V> implements Callable
{
   final ServiceTask<V> task;
   final WebMap webMap;
   final MapView mapView;
   final OnWebMapLoadListener listener;
   final WebMapLayer webMapLayer;

   public WebMapLoadCallable(ServiceTask<V> serviceTask, WebMap webMap,
         MapView mapView, WebMapLayer webMapLayer,
         OnWebMapLoadListener listener)
   {
      this.task = serviceTask;
      this.listener = listener;

      this.webMap = webMap;
      this.mapView = mapView;
      this.webMapLayer = webMapLayer;
   }

   @Override
   public LoadResult<V> call()
   {
      return load();
   }

   public LoadResult<V> load()
   {
      LoadResult<V> result = null;
      try
      {
         // Credentials are read after execute so any credentials set during the run go into the
         // result.
         result = new LoadResult<V>(task.execute(),task.getCredentials());
      }
      catch (InterruptedIOException e)
      {
         // Only a plain interrupted-IO exception means cancellation; subclasses such as timeouts
         // are load errors.
         if (e.getClass() != InterruptedIOException.class && !Thread.currentThread().isInterrupted())
         {
            if (listener != null)
            {
               return handleLoadError(e);
            }
            else if (webMap == null)
            {
               mapView.reportInitFailure(e);
            }
         }
      }
      catch (Exception e)
      {
         // Errors raised by cancellation are ignored; interrupted threads report nothing.
         // execute() does not declare ExecutionException or InterruptedException, but they may
         // still reach here and mean cancellation.
         if (!Thread.currentThread().isInterrupted() && !(e instanceof ExecutionException)
               && !(e instanceof InterruptedException))
         {
            if (listener != null)
            {
               return handleLoadError(e);
            }
            else if (webMap == null)
            {
               // With no listener, only a standalone layer load, where webMap is null, reports
               // init failure to the map.
               mapView.reportInitFailure(e);
            }
         }
      }
      return result;
   }

   LoadResult<V> handleLoadError(Exception e)
   {
      LoadResult<V> result = null;
      MapLoadAction<UserCredentials> action = listener.onWebMapLoadError(
            mapView,
            webMap,
            webMapLayer,
            null,
            e, 
            task.getCredentials());
      if (action != null && action.getAction() != null)
      {
         switch (action.getAction())
         {
         // Returning a null result causes the caller to skip this layer while the rest of the map
         // still opens.
         case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
            // returns null so the layers gets skipped
            Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
            break;
         case CONTINUE_OPEN_WITH_THE_PARAMETER:
            Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
            // load with credentials
            task.setCredentials(action.getParameter());
            // Retries with the new credentials by recursion; each further failure asks the
            // listener again.
            return load();
         default:
            Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
            // report failure
            if (webMap == null)
            {
               mapView.reportInitFailure(e);
            }
            break;
         }
      }
      else // null action
      {
         // report failure
         if (webMap == null)
         {
            mapView.reportInitFailure(e);
         }
      }
      return result;
   }

   /**
    * Result of layer load from web map.
    */
   static class LoadResult<V>
   {
      V value;
      UserCredentials credentials;

      LoadResult(V value,UserCredentials credentials)
      {
         super();
         this.value = value;
         this.credentials = credentials;
      }
   }

}
