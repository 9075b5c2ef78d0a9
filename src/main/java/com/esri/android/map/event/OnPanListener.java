package com.esri.android.map.event;

import java.io.Serializable;

/** 
 * Interface definition for a callback to be invoked when the user moves or lifts a pointer during a pan operation. 
 * @param x,y the coordinates of the point where the pointer event occur. 
 * @param fromX,fromY the coordinates of the point where the pan starts. 
 */
public interface OnPanListener extends Serializable {
	/**
	 * The event handler method of OnPanListener.
	 * <p>
	 * Called by the MapView class when the user moves his pointer on the MapView.
	 * @see The {@link OnPinchListener} interface defines the similar markers for pinch operation
	 * @param fromx, fromy        From point to do panning
	 * @param x, y        Coordinates of the point where pointer move event occur
	 */
	void prePointerMove(float fromx, float fromy, float x, float y);

	/**
	 * The event handler method of OnPanListener.
	 * Called by the MapView class when the user lifts his pointer on the MapView.
	 * @param fromx, fromy        From point to do panning
	 * @param x, y        Coordinates of the point where pointer up event occur
	 */
	void prePointerUp(float fromx, float fromy, float x, float y);

	/**
	 * The event handler method of OnPanListener.
	 * <p>
	 * Called by the MapView class when the user moves his pointer on the MapView.
	 * @param fromx, fromy        From point to do panning
	 * @param x, y        Coordinates of the point where pointer move event occur
	 */
	void postPointerMove(float fromx, float fromy, float x, float y);

	/**
	 * The event handler method of OnPanListener.
	 * Called by the MapView class when the user lifts his pointer on the MapView.
	 * @param fromx, fromy        From point to do panning
	 * @param x, y        Coordinates of the point where pointer up event occur
	 */
	void postPointerUp(float fromx, float fromy, float x, float y);
}
