package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Interface definition for a callback to be invoked when the user touches the screen to initiate or stop (but not continue) a pinch operation. 
 * Note when the user touches the screen, both a pre-event listener and a post-event listener are called concurrently. 
 * @param ax,ay the map unit of the point in the first pointer 
 * @param bx,by the map unit of the point in the second pointer 
 * @param factor the scaling factor that the current pinch operation will change. 
 */
public interface OnPinchListener extends Serializable {
	/**
	 * The event handler method of OnPinchListener.
	 * <p>
	 * Called by the MapView class when the second pointer comes into the MapView.
	 * @see The {@link OnPanListener} interface defines the similar markers for other pointer operation
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void prePointersDown(float x1, float y1, float x2, float y2, double factor);

	/**
	 * The event handler method of OnPinchListener.
	 * <p>
	 * Called by the MapView class when the second pointer moves on the MapView.
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void prePointersMove(float x1, float y1, float x2, float y2, double factor);

	/**
	 * The event handler method of OnPinchListener.
	 * Called by the MapView class when the second pointer is lifted up from the MapView.
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void prePointersUp(float x1, float y1, float x2, float y2, double factor);

	/**
	 * The event handler method of OnPinchListener.
	 * Called by the MapView class when the second pointer comes into the MapView.
	 * <p>
	 * @see The {@link OnPanListener} interface defines the similar markers for other pointer operation
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void postPointersDown(float x1, float y1, float x2, float y2, double factor);

	/**
	 * The event handler method of OnPinchListener.
	 * <p>
	 * Called by the MapView class when the second pointer moves on the MapView.
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void postPointersMove(float x1, float y1, float x2, float y2, double factor);

	/**
	 * The event handler method of OnPinchListener.
	 * Called by the MapView class when the second pointer is lifted up from the MapView.
	 * @param x1, y1 Coordinates of the first point from first pointer
	 * @param x2, y2 Coordinates of the second point from second pointer
	 * @param factor the factor to increase by times pinching operation.
	 */
	void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
