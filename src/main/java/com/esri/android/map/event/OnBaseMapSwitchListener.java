/*
 * Callback interface that adds a basemap-switch completion callback, reporting the basemap and any
 * error, to the inherited web map loading callbacks.
 */
package com.esri.android.map.event;

import com.esri.core.portal.BaseMap;

public interface OnBaseMapSwitchListener extends OnWebMapLoadListener {	
	
	public void onBaseMapSwitchCompleted(BaseMap baseMap, Throwable errorInfo);
}
