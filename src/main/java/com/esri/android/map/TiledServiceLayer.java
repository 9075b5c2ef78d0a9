package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public abstract class TiledServiceLayer extends TiledLayer
{
   /**
    * Maps tile keys to their running fetches; used to skip duplicate requests and to cancel them.
    */
   protected final ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();

   /**
    * Describes the tiling scheme of a tiled layer: origin, scales,
    * resolutions, number of levels, dpi and tile size.
    */

   public static class TileInfo
   {
      Point origin;
      double[] scales;
      double[] resolutions;
      int dpi;
      int levels;
      int tileWidth;
      int tileHeight;

      public TileInfo(Point origin, double[] scales, double[] resolutions,
            int levels, int dpi, int tileWidth, int tileHeight)
      {
         this.origin = origin;
         this.scales = scales;
         this.resolutions = resolutions;
         this.levels = levels;
         this.dpi = dpi;
         this.tileWidth = tileWidth;
         this.tileHeight = tileHeight;
      }

      public Point getOrigin()
      {
         return origin;
      }

      public double[] getScales()
      {
         return scales;
      }

      public double[] getResolutions()
      {
         return resolutions;
      }

      public int getDPI()
      {
         return dpi;
      }

      public int getLevels()
      {
         return levels;
      }

      public int getTileWidth()
      {
         return tileWidth;
      }

      public int getTileHeight()
      {
         return tileHeight;
      }
   }

   /**
    * Must be set before initLayer runs, which reads its origin and arrays without a null check.
    */
   TileInfo tileInfo;

   /**
    * SpatialReference ID of Web Mercator.
    */
   public static final int WEB_MERCATOR_SPATIAL_REFERENCE_WKID = 102100;

   /**
    * Default DPI.
    */
   public final static int initWithDpi = 96;

   protected boolean isBingMap = false;

   private ImageFilter tileImageFilter;

   protected abstract byte[] getTile(int level, int row, int col) throws Exception;

   native long nativeCreateLayer();

   /** Sets the path of the native tile cache. */
   void setCachePath(String path)
   {
      if (nativeHandle != 0)
         nativeSetCachePath(nativeHandle, path);
   }

   native void nativeSetCachePath(long nativeHandle, String path);

   native boolean nativeInitialize(long nativeHandle, int wkid, String wkt,
         double originX, double originY, double fullExtent_xmin,
         double fullExtent_ymin, double fullExtent_xmax,
         double fullExtent_ymax, double[] tileScales, double[] resolutions,
         int levels, int dpi, int tileWidth, int tileHeight);

   native void nativeSetTile(long nativeHandle, int level, int row, int col,
         byte[] data, int length);

   @Override
   protected long create()
   {
      return nativeCreateLayer();
   }

   public TiledServiceLayer(boolean dynamic)
   {
      super(dynamic);
   }

   public TiledServiceLayer(String dynamic)
   {
      super(dynamic, true);
   }

   /**
    * Returns the tiling scheme of this layer.
    */
   public TileInfo getTileInfo()
   {
      return this.tileInfo;
   }

   protected void setTileInfo(TileInfo tileinfo)
   {
      this.tileInfo = tileinfo;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void initLayer()
   {
      // Stays false unless there is a spatial reference and a non-empty full extent, so lacking
      // either ends in a failure status.
      Boolean ret = false;
      SpatialReference svcSR = getDefaultSpatialReference();
      if (svcSR != null)
      {
         int wkid = svcSR.getID();
         String wkt = svcSR.getText();
         Envelope fullExtent = getFullExtent();
         if (fullExtent != null && !fullExtent.isEmpty())

         {
            // initialize the layer at the given spatial reference
            ret = nativeInitialize(getID(), wkid, wkt, tileInfo.origin.getX(),
                  tileInfo.origin.getY(), fullExtent.getXMin(),
                  fullExtent.getYMin(), fullExtent.getXMax(),
                  fullExtent.getYMax(), tileInfo.getScales(),
                  tileInfo.getResolutions(), tileInfo.getLevels(),
                  tileInfo.getDPI(), tileInfo.getTileWidth(),
                  tileInfo.getTileHeight());
         }
      }

      if (ret)
      {
         // change status to inited
         changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
      }
      else
      {
         // Bing layers report their own failure code, distinct from the general init failure code.
         if (isBingMap)
         {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_BING_LAYER));
         }
         else
         {
            // change status to failed to init
            changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
         }

      }
   }

   /**
    * Fetches the tile specified by the indices and updates the tile with raw
    * data using JNI method
    * 
    * @param level
    *           specifies the index of the level
    * @param row
    *           specifies the index of the row
    * @param col
    *           specifies the index of the column
    */
   protected void requestTile(final int level, final int row, final int col)
   {
      // Keys include the URL hash, so tiles from a previous URL never collide with current ones.
      final String key = tileKey(level, row, col);
      // A tile already in flight is not requested again.
      if (!pending.containsKey(key))
      {
         try
         {

            Future<?> f;

            FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
               public void run()
               {
                  // The URL hash is captured when the task runs, letting TileTaskListener discard
                  // results after the URL changes.
                  TileTaskListener taskListener = new TileTaskListener(key,
                        new TileCallback(getUrlHashCode(), level, row, col));
                  try
                  {
                     byte[] raw = getTile(level, row, col);
                     // Status 1 marks success; any other status is routed to onError.
                     taskListener.onCompletion((short) 1, raw);
                  }
                  catch (Throwable e)
                  {
                     // Throwable is caught so an OutOfMemoryError also reaches the callback and
                     // can trigger a retry.
                     taskListener.onError(e);
                  }
               }
            }, null);

            // The key is added before the task is handed to the executor, so the task's own
            // removal always comes after it.
            f = task;
            pending.put(key, f);
            getPoolExecutor().execute(task);

         }

         catch (RejectedExecutionException e)
         {
            pending.remove(key);
         }
      }
   }

   /**
    * Cancels the pending task with the tile specified by the indices
    * 
    * @param level
    *           specifies the index of the level
    * @param row
    *           specifies the index of the row
    * @param col
    *           specifies the index of the column
    */

   protected void cancelRequest(int level, int row, int col)
   {
      final String key = tileKey(level, row, col);
      Future<?> f = pending.get(key);
      if (f != null)
      {
         try
         {
            f.cancel(true);

         }
         catch (NullPointerException ex)
         {
         }
      }

      // An empty tile is always written, even with no pending future, so the native side stops
      // waiting for this tile.
      setTile(level, row, col, new byte[0]);
      pending.remove(key);
   }

   @Override
   public void recycle()
   {
      // Fetches are cancelled before the native layer is released so that late results do not
      // reach it.
      cancelPendingTasks();
      super.recycle();
   }

   /** Called when cancelling pending tasks upon recycling this tiled layer. */
   protected void cancelPendingTasks()
   {
      // cancel previous tasks
      if (!pending.isEmpty())
      {
         for (Map.Entry<String, Future<?>> e : pending.entrySet())
         {
            Future<?> f = e.getValue();
            if (f != null)
            {
               try
               {
                  // Cancelling with interruption lets running fetches see the interrupt and skip
                  // setTile.
                  f.cancel(true);
               }
               catch (Exception ex)
               {
               }
            }
         }
         pending.clear();
         Log.i("ArcGIS.ThreadPool", "cancelPendingTasks..." );
      }
   }

   /**
    * Updates the tile specified by the indices with raw data using JNI method
    * 
    * @param level
    *           specifies the index of the level
    * @param row
    *           specifies the index of the row
    * @param col
    *           specifies the index of the column
    */
   void setTile(int level, int row, int col, byte[] data)
   {
      // A null array is passed with length 0.
      if (nativeHandle != 0)
         nativeSetTile(getID(), level, row, col, data, data != null ? data.length : 0);
   }

   String tileKey(int level, int row, int col)
   {
      StringBuilder sb = new StringBuilder();
      // Format is "urlHash,level.row.col", e.g. hash 42, level 3, row 5, col 7 gives "42,3.5.7".
      sb.append(getUrlHashCode()).append(",").append(level).append(".")
            .append(row).append(".").append(col);
      return sb.toString();
   }

   public void setTileImageFilter(ImageFilter imageFilter)
   {
      this.tileImageFilter = imageFilter;
   }

   class TileTaskListener<V> implements TaskListener<V>
   {
      private final String key;
      private final CallbackListener<V> callback;

      public TileTaskListener(String key, CallbackListener<V> callback)
      {
         this.key = key;
         this.callback = callback;
      }

      @Override
      public void onError(Throwable e)
      {
         // The key is removed first on every outcome so the tile can be requested again.
         pending.remove(key);
         callback.onError(e);
      }

      @Override
      public void onCompletion(short status, V result)
      {
         pending.remove(key);
         // Results whose key has a different URL hash prefix are dropped without a callback.
         if (key.startsWith(getUrlHashCode() + ""))
         {
            if (status == 1)
               callback.onCallback(result);
            else
            callback.onError(null);
         }
      }
   }

   class TileCallback<T> implements CallbackListener<T>
   {
      private final int level;
      private final int col;
      private final int row;
      private int urlHashCode;

      public TileCallback(int urlHashCode, int level, int row, int col)
      {
         this.urlHashCode = urlHashCode;
         this.level = level;
         this.col = col;
         this.row = row;
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onCallback(T obj)
      {
         // An interrupted thread means the request was cancelled, so the tile data is not stored.
         if (!Thread.currentThread().isInterrupted())
         {
            try
            {
               byte[] raw = (byte[]) obj;
               if (tileImageFilter != null)
               {
                  BitmapFactory.Options opts = new BitmapFactory.Options();
                  // ARGB_8888 and a mutable bitmap are requested so the filter can edit pixels in
                  // place.
                  opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                  opts.inMutable = true;
                  Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
                  Bitmap result = tileImageFilter.applyFilter(src);
                  ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                  // Filtered tiles are re-encoded as PNG, so the native side always gets encoded
                  // image bytes.
                  result.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                  raw = byteArrayOutputStream.toByteArray();
                  try {
                     byteArrayOutputStream.close();
                  } catch (IOException e){}
               }
               setTile(level, row, col, raw);
            }
            // OOM might happen for large bitmaps
            catch (OutOfMemoryError e)
            {
               // Decoding or filtering a large bitmap may run out of memory; the tile is
               // re-requested rather than left blank.
               retryRequest();
            }
         }
      }

      private void retryRequest()
      {
         // No retry after cancellation, which keeps cancelled tiles from looping.
         if (!Thread.currentThread().isInterrupted()) requestTile(level, row, col);
      }

      @Override
      public void onError(Throwable e)
      {
         // Interrupted fetches get an empty tile so the native side does not keep waiting for
         // them.
         if (e instanceof InterruptedException
               || e instanceof InterruptedIOException)
         {
            // Set empty data
            setTile(level, row, col, new byte[0]);
         }
         else
         {
            if (e instanceof EsriServiceException)
            {
               setTile(level, row, col, new byte[0]);
               Log.w("ArcGIS.TileCache", "EsriServiceException:" + level + ","
                     + row + "," + col + ":" + e.getMessage()
                     + " Response Code=:" + ((EsriServiceException) e).getCode());
               
            }
            else if (e instanceof OutOfMemoryError)
            {
               Log.e("ArcGIS.TileCache", "XXX out of memory:" + level + "," + row
                     + "," + col, e);
				// Out of memory is retried with no limit, unlike other errors which store an empty
				// tile.
				retryRequest();
            }
            else
            {
               // Set empty data
               setTile(level, row, col, new byte[0]);
               Log.e("ArcGIS.TileCache", "Exception occur:" + level + "," + row
                     + "," + col, e);
            }
         }

      }
   }
}
