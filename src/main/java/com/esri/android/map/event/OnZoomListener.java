package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Interface definition for a callback to be invoked when the map scale changes. 
 * Note that when a user starts zooming the map, both a preAction listener and a postAction listener are called concurrently. 
 * @param pivotx,pivoty the coordinates of the point in the map that is NOT going to move during the zoom operation.
 */
public interface OnZoomListener extends Serializable {

	/**
	 * The event handler method of OnZoomListener.
	 * <p>
	 * Called by the MapView class before the map zooms in/out.
	 * <p>
	 * @see The {@link OnZoomListener} interface defines the similar markers for scaling thus causing concurrent calling
	 * @param pivotX, pivotY    Coordinates of the center of zooming in/out
	 * @param factor			The zooming factor
	 */
	void preAction(float pivotX, float pivotY, double factor);
	
	/**
	 * The event handler method of OnZoomListener.
	 * <p>
	 * Called by the MapView class after the map zooms in/out.
	 * <p>
	 * @param pivotX, pivotY    Coordinates of the center of zooming in/out
	 * @param factor			The zooming factor
	 */
	void postAction(float pivotX, float pivotY, double factor);
}
