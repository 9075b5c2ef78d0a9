package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Callback listener while opening web map. During opening web map, whenever
 * some error encountered to load layer, users are able to follow the MapLoadAction
 * returned by {@link #onWebMapLoadError(MapView, WebMap, WebMapLayer, Layer, Throwable, UserCredentials)} 
 * , and apply the {@link MapLoadAction.Action} gotten by {@link MapLoadAction#getAction() getAction()} method 
 * */

public interface OnWebMapLoadListener extends OnMapEventListener{	
	
	/**
	 * Callback to get layer and give the ability to update layer property before MapView loads the layer.
	 * 
	 * @param mapView 
	 * 			the MapView the {@code layer} is added to
	 * @param webMap
	 * 			the WebMap when adding WebMap to MapView.
	 * @param webMapLayer
	 * 			the {@link WebMapLayer} belongs to {@link WebMap}. 
	 * @param layer
	 * 			the {@link Layer Layer} going to add
	 * @param errorInfo
	 * 			the {@link UserCredentials} for the layer 
	 *           
	 *  */
	public void onWebMapLayerAdd(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer, UserCredentials errorInfo);
	
	/**
	 * Callback to notify a layer loading failure in the opening WebMap/BaseMap, and give the ability
	 * for app to provide extra information to continue/skip/cancel opening the WebMap/BaseMap. 
	 * 
	 * @param mapView 
	 * 			the MapView loading the map	
	 * @param webMap
	 * 			the WebMap when adding WebMap to MapView.
	 * @param webMapLayer
	 * 			the {@link WebMapLayer} belongs to {@link WebMap}. 
	 * @param layer
	 * 			the {@link Layer} encounters error that this callback is invoked for
	 * @param errorInfo
	 * 			the {@link Throwable} describes the error   
	 * @param extra
	 * 			the {@link UserCredentials} used when the error occurred  
	 * @return {@link MapLoadAction MapLoadAction} that is an action for web map to continue. <br/>
	 * 			Type {@link MapLoadAction.Action Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER} to indicate the current layer will be skipped. <br/>
     * 			Type {@link MapLoadAction.Action Action.CANCEL_OPEN} to indicate the current WebMap opening will be cancelled. <br/>
     * 			Type {@link MapLoadAction.Action Action.CONTINUE_OPEN_WITH_THE_PARAMETER} to indicate the parameter will be used to continue opening the layer. 	
     * 
     *  @see OnWebMapLoadListener#onWebMapLayerAdd(MapView, WebMap, WebMapLayer, Layer, UserCredentials)    
     */
	public MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer, Throwable errorInfo, UserCredentials extra);	
}
