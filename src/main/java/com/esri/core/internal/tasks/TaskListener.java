package com.esri.core.internal.tasks;

/**
 * for internal use<p/>
 * interface to inform when a task is complete or an error has occurred
 * @param <V> type of result of the task's execute method
 */
public interface TaskListener<V> {
	
	/**
	 * {@value}
	 */
	public static short ON_ERROR	= -1;
	
	/**
	 * {@value}
	 */
	public static short ON_CANCEL	= 0;
	
	/**
	 * {@value}
	 */
	public static short ON_OK		= 1;
	
	/**
	 * will be called if an exception occurs during processing
	 * @param th Throwable containing the error
     */
	public void onError(Throwable th);
	
	/**
	 * will be called to inform about the completion state
	 * @param status is either ON_ERROR, ON_CANCEL or ON_OK
	 * @param result may be null depending on the status
     */
	public void onCompletion(short status, V result);
	
}
