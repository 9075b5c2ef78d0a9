package com.esri.android.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

/**
 * Interface that allows to load web map layers.
 */
interface WebMapLayerLoader
{
   /**
    * Loads service information.
    */
   <T> WebMapLoadCallable.LoadResult<T> loadServiceInfo(ServiceTask<T> serviceTask,
         Layer layer, WebMapLayer webMapLayer);

   /**
    * Notifies the web map load listener that a layer was loaded.
    */
   void invokeOnWebMapLoadListener(WebMapLayer webMapLayer, Layer layer,
         UserCredentials userCredentials);
}
