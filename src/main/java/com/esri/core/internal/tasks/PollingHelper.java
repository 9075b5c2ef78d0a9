package com.esri.core.internal.tasks;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.IOException;

/**
 * This is a polling helper class for use with an asynchronous server task. At
 * the creation of task it is suggested to call setCallbacks(...) passing it an
 * implementation of polling and completion callbacks depending on the need. For
 * a series of polls call poll(...).
 */
public class PollingHelper<T,U> {
	private PollingStatusCallback<T> statusCallback;
	private CallbackListener<?> completionListener;
	
	private static final int timeout = 600000; // 10 min.
		
	public void setCallbacks(PollingStatusCallback<T> statusCallback, CallbackListener<?> completionListener) {
		this.statusCallback = statusCallback;
		this.completionListener = completionListener;
	}
	
	/**
	 * Polls once at once, then in a loop until complete, interrupted or given up. The interval
	 * grows with elapsed time: freq for the first 15 s, then 5 s, then 30 s after 2 min, then 60 s
	 * after 5 min.
	 */
	public T poll(long freq, String url, UserCredentials userCreds, U doneStatus, StatusCallback<T,U> statusCallback) {
			
		// lastPollTime is set before the first poll, so the loop's first poll waits a full
		// interval.
		long lastPollTime = System.currentTimeMillis();
		System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		
		T taskStatus = null;
		// Starts as doneStatus so that a failed first poll is treated as complete and the loop is
		// skipped, unless isComplete says otherwise.
		U taskStatusEnum = doneStatus;
		
		try {
			taskStatus = statusCallback.getStatusObject(url, userCreds);		
			taskStatusEnum = statusCallback.getStatus(taskStatus);
			notifyStatus(taskStatus);
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}
				
		boolean retry = true;
		long timeoutInterval = 0;
		
		// The loop busy-waits between polls without sleeping, so it spins a CPU until tempFreq
		// elapses.
		while (retry && (!statusCallback.isComplete(taskStatusEnum)) && !Thread.currentThread().isInterrupted()) {
	
			long now = System.currentTimeMillis();
			long totalTime = now - startTime;
			
			long tempFreq = freq;
			if (totalTime > 300000) { // 5 min
				tempFreq = 60000; // 1 min, dynamically change the polling frequency based on time.
			} else if (totalTime > 120000) { // 2 min
				tempFreq = 30000; // 30 sec
			} else if (totalTime > 15000) { // 15 sec.
				tempFreq = 5000;  // 5 sec.
			}
			
			// only check the status after the wait time has expired
			if (now - lastPollTime >= tempFreq) {
				
				try {
					taskStatus = statusCallback.getStatusObject(url, userCreds);
					taskStatusEnum = statusCallback.getStatus(taskStatus);
					notifyStatus(taskStatus);
					
					// Reset this interval
					timeoutInterval = 0;
					
				} catch (Exception e) {
					// On a service error we keep trying for 10 more minutes, any other error stops polling.
					// If this ends up fixing itself, the timeout interval is reset (see above).
					retry = false;
					
					// A service error starts a 10-minute window measured from the first failure;
					// any successful poll resets it. For example, failures at 0 s and 11 min give
					// up on the second one.
					if (e instanceof EsriServiceException) {
						
						if (timeoutInterval == 0) {
							
							retry = true;
							timeoutInterval = now;
							
						} else {
							
							if (now - timeoutInterval < timeout) {
								
								retry = true;
								
							} else {
								
								retry = false;
								
							}
						}
					}
					
					// On giving up, the returned status comes from determineFailedStatus, and the
					// completion listener gets onError; the loop then exits because retry is
					// false.
					if (!retry) {
						taskStatus = statusCallback.determineFailedStatus(e);
						
						if (completionListener != null) {
							completionListener.onError(e);
						}
					}
				}
				lastPollTime = System.currentTimeMillis();
			}
		}
		
		return taskStatus;
	}
	
	/**
	 * Package-private; without setCallbacks, updates are dropped.
	 */
	void notifyStatus(T taskStatus) {
		if (statusCallback != null) {
			statusCallback.statusUpdated(taskStatus);
		}
	}
	
	/**
	 * The interface for completion callback of the status.
	 */
	public interface StatusCallback<T,U> {

		T getStatusObject(String statusUrl, UserCredentials userCredentials) throws IOException
;
		boolean isComplete(U status);
		T determineFailedStatus(Exception e);
		U getStatus(T statusObject);
	}
	
	/**
	 * The interface for polling updates of the status.
	 */
	public interface PollingStatusCallback<T> {

		void statusUpdated(T object);
	}
}
