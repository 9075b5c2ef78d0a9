package com.esri.android.map.event;

/**
 * OnMapEventListener is an optional interface to observe the events raised
 * during a map operation such as when initialization of a MapView completes,
 * when basemap of a MapView completes initialization, etc
 * <p>
 * Some method(s) are called on a background thread. As such, any interaction
 * with the user interface should be performed via MapView.post or in an
 * Activity.runOnUiThread call.
 */
public interface OnMapEventListener {

}
