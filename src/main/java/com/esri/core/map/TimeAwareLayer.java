package com.esri.core.map;

/**
 * Interface for time-aware layers.
 */
public interface TimeAwareLayer {

	/**
	 * Get the time interval of the layer.
	 * 
	 * @return the time interval of the layer
	 */
	public abstract TimeExtent getTimeInterval();

	/**
	 * Set the time interval of the layer.
	 * 
	 * @param timeInterval
	 */
	public abstract void setTimeInterval(TimeExtent timeInterval);

	/**
	 * Specify if the layer is time aware.
	 * 
	 * @return true, if the layer is time aware
	 */
	public abstract boolean isTimeAware();

	/**
	 * Fetch Time extent for the layer.
	 * 
	 * @return time extent for the layer
	 */
	abstract public TimeExtent getTimeExtent();

	/**
	 * Fetch Time info for the layer.
	 * 
	 * @return time info for the layer
	 */
	abstract public TimeInfo getTimeInfo();
}
