package com.esri.android.map;

/**
 * Defines the animation of Map.
 */

interface MapAnimationListener {

	/**
	 * Called when the animation state of the map changes.
	 */
	void onAnimating(boolean isStationary);

	/**
	 * Called when the map animation has finished.
	 */
	void onAnimationFinished();
}
