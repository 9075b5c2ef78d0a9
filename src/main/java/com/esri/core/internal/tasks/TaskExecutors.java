package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * for internal use, executor-service instances for fixed sized thread pools
 * Same instance can be used by more than one Task
 */
public class TaskExecutors implements Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * settings for thread pools sizes
	 */
	static short poolSize = 5;

	/**
	 * Each instance owns two separate pools of five threads that are not shared with other
	 * instances and are never recreated after shutdown.
	 */
	public final ThreadPoolExecutor primaryExecutor = (ThreadPoolExecutor) Executors
	.newFixedThreadPool(poolSize);
	
	public final ThreadPoolExecutor secondaryExecutor = (ThreadPoolExecutor) Executors
	.newFixedThreadPool(poolSize);


	/**
	 * will shutdown the Executors
	 */
	public synchronized void shutdown() {

		try {
			primaryExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
			primaryExecutor.shutdownNow();
		} finally {
			secondaryExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
			secondaryExecutor.shutdownNow();
		}
	}
}
