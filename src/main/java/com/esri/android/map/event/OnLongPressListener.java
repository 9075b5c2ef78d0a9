package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Interface definition for a callback to be invoked when the user touches and holds the screen for a little bit. 
 * @param x,y coordinates in the unit of the map.
 */
public interface OnLongPressListener extends Serializable {
	
	/**
	 * The event handler method of OnLongPressListener.
	 * <p>
	 * Called by the MapView class when the user long-presses the MapView.
	 * @param x,y  coordinates in the unit of the map.
	 * @return true if long press action has been performed; false otherwise.
	 */
	public boolean onLongPress(float x, float y);
}
