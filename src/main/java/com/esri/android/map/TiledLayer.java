package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Feature;

public abstract class TiledLayer extends Layer implements PopupLayer
{
   /**
    * Upper bound on render pixels per inch when native resolution rendering is disabled.
    */
   static float maxPixelsPerInch = 192.0f;

   /**
    * Kept in the range 1 to 2 by setBufferExpansionFactor; starts at 1.
    */
   protected float bufferExpansionFactor = 1;

   native void clearTiles(long handle);

   native float nativeGetBrightness(long handle);

   native void nativeSetBrightness(long handle, float brightness);

   native float nativeGetContrast(long handle);

   native void nativeSetContrast(long handle, float contrast);

   native float nativeGetGamma(long handle);

   native void nativeSetGamma(long handle, float gamma);

   native int nativeComputeLOD(long handle, long surfaceHandle);

   native void nativeSetBufferExpansionFactor(long nativeHandle,
         float bufferExpansionFactor);

   /**
    * Indicate whether to enable the internal tiled maplayer buffering/caching
    * mechanism.
    * 
    * @param enabled
    *           set to true to enable, false to disable.
    */
   native void nativeSetBufferEnabled(long nativeHandle, boolean enabled);

   /**
    * Get whether the internal tiled maplayer buffering/caching mechanism is
    * enabled.
    * 
    * @return true if enabled, false if disabled.
    */
   native boolean nativeIsBufferEnabled(long nativeHandle);

   /**
    * Sets whether this layer renders at the native resolution. When disabled,
    * the render resolution is capped at 192 pixels per inch.
    * 
    * @see Layer#setRenderNativeResolution(boolean)
    */
   @Override
   public void setRenderNativeResolution(boolean value)
   {
      // The superclass records the flag first; the render density is then derived from the device
      // dpi, and a dpi of 0 leaves the current render density unchanged.
      super.setRenderNativeResolution(value);
      if (getDpi() != 0)
      {
         float dpi = getDpi();
         // Caps only when native resolution is off and the device is at or above the cap, e.g. dpi
         // 320 renders at 192 while dpi 160 renders at 160.
         if (!value && dpi >= maxPixelsPerInch)
            setRenderPixelsPerInch(maxPixelsPerInch);
         else
            setRenderPixelsPerInch(dpi);
      }
   }

   public TiledLayer(boolean dynamic)
   {
      super(dynamic);
   }

   public TiledLayer(String url, boolean dynamic)
   {
      // call Layer constructor
      super(dynamic);
      // set URL
      setUrl(url);
   }

   @Override
   public boolean isPopupEditable(Feature graphic)
   {
      // by default, tiled layer can not be edited
      return false;
   }

   @Override
   public boolean isPopupDeletable(Feature graphic)
   {
      // by default, tiled layer can not be deleted
      return false;
   }

   @Override
   public boolean isPopupAllowGeometryUpdate(Feature graphic)
   {
      // by default, graphic being edited can not update its geometry
      return false;
   }

   /**
    * Returns the brightness value of the tiled layer.
    */
   public float getBrightness()
   {
      // NaN signals that no native layer exists yet, so callers can tell it apart from a real
      // brightness of 0.
      return nativeHandle == 0 ? Float.NaN : nativeGetBrightness(nativeHandle);
   }

   /**
    * Sets the brightness of the tiled layer.
    * 
    * @param brightness
    *           the brightness value.
    */
   public void setBrightness(float brightness)
   {
      // Before the native layer exists the value is dropped, not stored for later.
      if (nativeHandle != 0)
      {
         nativeSetBrightness(nativeHandle, brightness);
      }
   }

   /**
    * Returns the contrast value of the tiled layer.
    */
   public float getContrast()
   {
      return nativeHandle == 0 ? Float.NaN : nativeGetContrast(nativeHandle);
   }

   /**
    * Applies the contrast value of the tiled layer.
    * 
    * @param contrast
    *           the contrast value.
    * 
    */
   public void setContrast(float contrast)
   {
      if (nativeHandle != 0)
      {
         nativeSetContrast(nativeHandle, contrast);
      }
   }

   /**
    * Returns the gamma value of the tiled layer.
    */
   public float getGamma()
   {
      return nativeHandle == 0 ? Float.NaN : nativeGetGamma(nativeHandle);
   }

   /**
    * Applies the gamma value of the tiled layer.
    * 
    * @param gamma
    *           the gamma value.
    */
   public void setGamma(float gamma)
   {
      if (nativeHandle != 0)
      {
         nativeSetGamma(nativeHandle, gamma);
      }
   }

   /**
    * clear the tiles from the local tile cache
    */
   public void clearTiles()
   {
      if (nativeHandle != 0)
      {
         clearTiles(nativeHandle);
      }
   }

   /**
    * Get the current level of tile used in the TiledLayer.
    * 
    * @return the current level, or -1 if it is not available.
    */
   public int getCurrentLevel()
   {
      if (nativeHandle == 0)
         return -1;
      // Without a map surface there is no view to compute a level from, so -1 is returned as for a
      // missing native layer.
      return mapSurface == null ? -1
            : nativeComputeLOD(nativeHandle, mapSurface.nativeMapHandle);
   }

   /**
    * Gets the buffer expansion factor of this layer.
    */
   public float getBufferExpansionFactor()
   {
      return bufferExpansionFactor;
   }

   /**
    * Expands the buffer of the layer when the buffer is updated. Factors bigger
    * than 2 are treated as 2. Factors smaller than 1 are treated as 1.
    * 
    * @param bufferExpansionFactor
    */
   public void setBufferExpansionFactor(float bufferExpansionFactor)
   {
      // Written as a negated range test so NaN also falls into the reset branch, where it becomes
      // 1 because NaN > 2 is false.
      if (!(bufferExpansionFactor >= 1 && bufferExpansionFactor <= 2))
      {
         // Out-of-range input is clamped, e.g. 3.5 becomes 2 and 0.5 or -1 becomes 1.
         this.bufferExpansionFactor = bufferExpansionFactor > 2 ? 2 : 1;
         Log.w("ArcGIS",
               "buffer factor is not valid, it is reset as "
                     + this.bufferExpansionFactor);
      }
      else
         this.bufferExpansionFactor = bufferExpansionFactor;

      // The native call is made even when nativeHandle is 0, unlike the brightness, contrast and
      // gamma setters.
      nativeSetBufferExpansionFactor(nativeHandle, this.bufferExpansionFactor);
   }

   /**
    * Get whether the internal buffering/caching mechanism of the TiledLayer is
    * enabled.
    */
   public boolean isBufferEnabled()
   {
      // No nativeHandle check here, so this calls native code even before the layer is created.
      return nativeIsBufferEnabled(nativeHandle);
   }

   /**
    * Turn on/off the buffering/caching mechanism of the TiledLayer. The
    * buffered region will be updated when panning/zooming the map.
    * 
    * @param enabled
    */
   public void setBufferEnabled(boolean enabled)
   {
      nativeSetBufferEnabled(nativeHandle, enabled);
   }

}
