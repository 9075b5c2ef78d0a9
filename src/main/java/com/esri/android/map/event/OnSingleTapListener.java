package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Interface definition for a callback to be invoked when the user touches the screen and releases it immediately. 
 * @param x, y coordinates in the unit of the map
 */
public interface OnSingleTapListener extends Serializable {
	
	/**
	 * The event handler method of OnSingleTapListener.
	 * <p>
	 * Called by the MapView class when the user releases immediately after he touches the MapView.
	 * @param x, y    Coordinates of the point where pointer down-up motions occur
	 */
	void onSingleTap(float x, float y);
}
